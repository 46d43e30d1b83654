/*
 * Declares an empty model type with no fields or methods.
 */
package cz.dornetix.synotliga.model;

public class DuelMatch {

}
