/*
 * Declares an empty public class Log in this package, with no members.
 */
package cz.dornetix.tools;

public class Log {
}
