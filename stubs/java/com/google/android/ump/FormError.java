// Stand-in for Google's User Messaging Platform com.google.android.ump.FormError.
// Only the members the app calls are present.
package com.google.android.ump;

public class FormError {

    private final int errorCode;

    FormError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
