// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

public class UserprofileModuleDetails implements Module.Details {
    @Override
    public String getName() {
        return "UserProfile";
    }
}
