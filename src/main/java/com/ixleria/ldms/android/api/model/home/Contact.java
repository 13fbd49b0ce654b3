/*
 * Read-only mail address and phone number, both plain text.
 */
package com.ixleria.ldms.android.api.model.home;

/**
 * The publisher's contact details.
 */
public class Contact {
    private String mail;
    private String number;

    public String getMail() {
        return mail;
    }

    public String getNumber() {
        return number;
    }
}
