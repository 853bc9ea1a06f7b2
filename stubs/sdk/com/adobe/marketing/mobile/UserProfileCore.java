// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

public class UserProfileCore extends Module {
    public UserProfileCore(EventHub hub, UserprofileModuleDetails details) {
        super(hub, details.getName());
        hub.register(this);
    }
}
