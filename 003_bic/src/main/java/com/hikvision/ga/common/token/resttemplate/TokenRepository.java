/*
 * An immutable holder of one token string, fixed at construction. getToken returns it unchanged,
 * null or blank included, and BicRestTemplate decides whether to send it.
 */
package com.hikvision.ga.common.token.resttemplate;

/**
 * Supplies the token that the token RestTemplate's callers send. The token is issued by a sign-in
 * service that this project does not hold; its value comes from the setting hik.ga.token.
 */
public class TokenRepository {

    private final String token;

    public TokenRepository(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
