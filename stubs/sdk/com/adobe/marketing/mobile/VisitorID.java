// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

public class VisitorID {
    public enum AuthenticationState {
        /**
         * This stub lacks the SDK's LOGGED_OUT state (2), so fromValue maps 2 to UNKNOWN.
         */
        UNKNOWN(0), AUTHENTICATED(1);

        private final int value;

        AuthenticationState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static AuthenticationState fromValue(int value) {
            for (AuthenticationState s : values()) if (s.value == value) return s;
            return UNKNOWN;
        }
    }

    public final String idType;
    public final String id;
    public final AuthenticationState authenticationState;

    public VisitorID(String idType, String id, AuthenticationState authenticationState) {
        this.idType = idType;
        this.id = id;
        this.authenticationState = authenticationState;
    }

    @Override
    public String toString() {
        return idType + "=" + id + " (" + authenticationState + ")";
    }
}
