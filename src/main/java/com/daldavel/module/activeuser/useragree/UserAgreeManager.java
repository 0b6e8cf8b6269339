package com.daldavel.module.activeuser.useragree;

/**
 * The one user agreement manager of the app; ActiveUser hands it to native code when it starts.
 */
public class UserAgreeManager {
    private static final UserAgreeManager instance = new UserAgreeManager();

    private UserAgreeManager() {}

    public static UserAgreeManager getInstance() {
        return instance;
    }
}
