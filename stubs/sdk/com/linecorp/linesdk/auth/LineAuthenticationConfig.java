// Stand-in for the LINE SDK v5 (not served by any registry): only what the app calls.
package com.linecorp.linesdk.auth;

public class LineAuthenticationConfig {
    private final String channelId;
    /** Nothing in the app disables the preparation, so it stays enabled. */
    private final boolean encryptorPreparationDisabled = false;

    private LineAuthenticationConfig(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public boolean isEncryptorPreparationDisabled() {
        return encryptorPreparationDisabled;
    }

    public static class Builder {
        private final String channelId;

        public Builder(String channelId) {
            if (channelId == null || channelId.isEmpty()) throw new IllegalArgumentException("channelId is empty.");
            this.channelId = channelId;
        }

        public LineAuthenticationConfig build() {
            return new LineAuthenticationConfig(channelId);
        }
    }
}
