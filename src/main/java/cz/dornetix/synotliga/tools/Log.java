/*
 * Inherits all logging behavior from its parent and adds no members.
 */
package cz.dornetix.synotliga.tools;

public class Log extends cz.dornetix.tools.Log {
}
