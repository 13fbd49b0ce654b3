package com.ixleria.ldms.android.api.model.user;

/**
 * Answer to a login: the session cookie's name and value, and the user.
 */
public class LoginUser {
    private String sessionId;
    private String sessionName;
    private User user;

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionName() {
        return sessionName;
    }

    public User getUser() {
        return user;
    }
}
