// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

public class Identity {
    /** The registered identity module, or null. */
    public static volatile IdentityCore a;
}
