/*
 * Pairs a numeric credential type with optional basic credentials, so callers first ask which
 * scheme applies and read a user name and password only in the basic case. The type is stored
 * unchecked: a value other than 0 or 1 makes both isBasicCredentials and isOAuth2Credentials
 * return false.
 */
package com.gallavio.sync;

/**
 * Tells how the user authenticates with the server. The credential type has the values of the
 * configuration's auth type: CRED_TYPE_BASIC (user name and password) or CRED_TYPE_OAUTH2 (the
 * user signed in through the OAuth2 web flow).
 */
public class CredentialsProvider {

    /** Basic credentials: user name and password. */
    public static final int CRED_TYPE_BASIC  = 0;

    /** OAuth2 credentials, obtained through the OAuth2 web flow. */
    public static final int CRED_TYPE_OAUTH2 = 1;

    private final int credType;
    /**
     * May be null for OAuth2; it is kept even when the type is not basic, but never handed out
     * then.
     */
    private final BasicCredentials basicCredentials;

    /**
     * @param credType one of the CRED_TYPE_* values
     * @param basicCredentials the user name and password; read only for CRED_TYPE_BASIC
     */
    public CredentialsProvider(int credType, BasicCredentials basicCredentials) {
        this.credType = credType;
        this.basicCredentials = basicCredentials;
    }

    /**
     * @return the credential type, one of the CRED_TYPE_* values
     */
    public int getCredType() {
        return credType;
    }

    /**
     * @return true if the user authenticates with user name and password
     */
    public boolean isBasicCredentials() {
        return credType == CRED_TYPE_BASIC;
    }

    /**
     * @return true if the user authenticates through OAuth2
     */
    public boolean isOAuth2Credentials() {
        return credType == CRED_TYPE_OAUTH2;
    }

    /**
     * @return the user name and password, or null if these are not basic credentials
     */
    public BasicCredentials getBasicCredentials() {
        // Example: a provider built with CRED_TYPE_OAUTH2 and a non-null pair still returns null
        // here.
        return isBasicCredentials() ? basicCredentials : null;
    }
}
