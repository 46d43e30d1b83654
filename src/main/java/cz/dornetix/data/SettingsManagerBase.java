/*
 * Declares an abstract base holding only a no-argument constructor.
 */
package cz.dornetix.data;

public abstract class SettingsManagerBase {
    public SettingsManagerBase() {
    }
}
