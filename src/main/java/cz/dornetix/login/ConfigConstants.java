/*
 * Supplies one fixed configuration string, built from a character array.
 */
package cz.dornetix.login;

abstract class ConfigConstants {
    static protected String getConfigValue(){
        return new String(new char[]{ 'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' });
    }
}
