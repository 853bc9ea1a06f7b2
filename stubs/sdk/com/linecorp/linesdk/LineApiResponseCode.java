// Stand-in for the LINE SDK v5 (not served by any registry): only what the app calls.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS, CANCEL, INTERNAL_ERROR
}
