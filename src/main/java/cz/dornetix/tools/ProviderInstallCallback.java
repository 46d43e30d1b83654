/*
 * Keeps a DataManager reference and offers empty callbacks for a provider install succeeding or
 * failing.
 */
package cz.dornetix.tools;

import android.content.Intent;

class ProviderInstallCallback {
    final DataManager dataManager;

    ProviderInstallCallback(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public void onProviderInstalled() {
    }

    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
    }
}
