/*
 * Declares an interface that holds no constants or methods.
 */
package cz.dornetix.tools;

public interface Constants {
	
}
