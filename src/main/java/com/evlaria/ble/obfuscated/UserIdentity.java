package com.evlaria.ble.obfuscated;

/**
 * The user the synced data belongs to, as given to SDKSetting.setUp.
 */
public class UserIdentity {
    private String id;

    public UserIdentity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
