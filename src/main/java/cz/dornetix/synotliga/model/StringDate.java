/*
 * Pairs a start and an end date as raw, mutable text fields.
 */
package cz.dornetix.synotliga.model;

public class StringDate {

    public String start;
    public String end;
}
