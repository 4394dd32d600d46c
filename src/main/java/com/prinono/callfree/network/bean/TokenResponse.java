/*
 * Carries the two values of one token reply as plain fields, set and read through bean accessors
 * with no checks.
 */
package com.prinono.callfree.network.bean;

/**
 * Reply of get_token.php: the voice access token and the credential used to sign SMS requests.
 */
public class TokenResponse {
    private String token;
    private String credential;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCredential() {
        return credential;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    /**
     * Reports only whether each value is present, never the values themselves, so printing or
     * logging the object does not expose the token or the credential.
     */
    @Override
    public String toString() {
        return "TokenResponse{token set=" + (token != null && !token.isEmpty())
                + ", credential set=" + (credential != null && !credential.isEmpty()) + '}';
    }
}
