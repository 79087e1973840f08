// Plain stand-in for Facebook Login's AccessToken, written for this project.
// No Facebook sign-in service is rebuilt here: it only holds the account the login result carried.
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    final String userId;
    final String name;
    final String email;

    public AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
