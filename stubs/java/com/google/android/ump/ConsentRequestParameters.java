// Stand-in for Google's User Messaging Platform com.google.android.ump.ConsentRequestParameters.
// Only the members the app calls are present; no consent server is asked, so the tag goes nowhere.
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
