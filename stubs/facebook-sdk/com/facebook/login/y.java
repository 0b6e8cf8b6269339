// Stand-in for the Facebook SDK's LoginResult (com.facebook:facebook-login, shrunk to com.facebook.login.y), not served by Maven Central.
package com.facebook.login;

import com.facebook.u;

import java.util.Set;

public final class y {
    private final u accessToken;
    private final Set<String> grantedPermissions;

    public y(u accessToken, Set<String> grantedPermissions) {
        this.accessToken = accessToken;
        this.grantedPermissions = grantedPermissions;
    }

    /** The new access token. */
    public u a() {
        return accessToken;
    }

    public Set<String> b() {
        return grantedPermissions;
    }
}
