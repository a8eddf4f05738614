/*
 * An immutable holder of one token string; getValue and toString return the same stored value,
 * null included.
 */
package com.brisazo.monarch.model;

/**
 * The session token of the signed-in user. toString gives the raw token, so it can go straight
 * into a request's token parameter.
 */
public class Token {

    private final String value;

    public Token(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
