/*
 * Stand-in for the maker's trust-management client, which can't be had: one service's settings,
 * read by TMServiceQueryFactory from a properties file with the keys keyStorePath, keyStoreType,
 * keyStorePassword, trustStorePath, trustStoreType, trustStorePassword, defaultAuthUser and
 * defaultAuthPasskey. The passwords are given only to the default auth user with its passkey.
 */
package com.jaltatia.mgmt.trust.tmclient.service;

import java.util.Properties;

public class TMServiceQuery {

    private final Properties settings;

    TMServiceQuery(Properties settings) {
        this.settings = settings;
    }

    public String getDefaultAuthUser() {
        return settings.getProperty("defaultAuthUser");
    }

    public String getDefaultAuthPasskey() {
        return settings.getProperty("defaultAuthPasskey");
    }

    public String getKeyStorePath() {
        return settings.getProperty("keyStorePath");
    }

    public String getKeyStoreType() {
        return settings.getProperty("keyStoreType");
    }

    public String getTrustStorePath() {
        return settings.getProperty("trustStorePath");
    }

    public String getTrustStoreType() {
        return settings.getProperty("trustStoreType");
    }

    public String getKeyStorePassword(String user, String passkey) {
        authorise(user, passkey);
        return settings.getProperty("keyStorePassword");
    }

    public String getTrustStorePassword(String user, String passkey) {
        authorise(user, passkey);
        return settings.getProperty("trustStorePassword");
    }

    private void authorise(String user, String passkey) {
        if (user == null || passkey == null
                || !user.equals(getDefaultAuthUser()) || !passkey.equals(getDefaultAuthPasskey())) {
            throw new SecurityException("Not authorised for the store passwords: user=" + user);
        }
    }
}
