package org.quarorio.ehcachedx.monitor.service;

import org.quarorio.ehcachedx.org.mortbay.jetty.Request;
import org.quarorio.ehcachedx.org.mortbay.jetty.security.UserRealm;

/**
 * Checks a user name and password, either against one user and the hash of its password, which
 * clients send as it is, or against the user realms of the Jetty configuration. With neither there
 * is nothing to check.
 */
public class AuthenticationService {

    private final UserRealm[] userRealms;

    private volatile String userName;

    private volatile String password;

    public AuthenticationService(String userName, String hashedPassword) {
        this.userRealms = null;
        this.userName = userName;
        this.password = hashedPassword;
    }

    /**
     * User name and password stay null here. The setters only matter when the realm array is null
     * or empty.
     */
    public AuthenticationService(UserRealm[] userRealms) {
        this.userRealms = userRealms;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean authenticate(String user, String password, Request request) {
        // An empty realm array falls through to the single-user check.
        if (userRealms != null && userRealms.length > 0) {
            if (user == null || password == null) {
                return false;
            }
            for (UserRealm realm : userRealms) {
                if (realm.authenticate(user, password, request) != null) {
                    return true;
                }
            }
            return false;
        }
        if (this.userName == null && this.password == null) {
            return true;
        }
        // With only one of user name and password set, every call fails. The two setters write
        // separately, so a concurrent call may see one old and one new value.
        return this.userName != null && this.userName.equals(user) && this.password != null && this.password.equals(password);
    }
}
