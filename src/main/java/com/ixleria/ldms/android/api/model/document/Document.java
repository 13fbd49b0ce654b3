/*
 * Read-only model: every field has only a getter, so values come from deserialisation and never
 * from the app.
 */
package com.ixleria.ldms.android.api.model.document;

import java.io.Serializable;

/**
 * A document as the server sends it, loaded as the publication loadedPublicationID. Also stored
 * as JSON for favourites.
 */
public class Document implements Serializable {
    private String id;
    private String title;
    private String type;
    private String issuer;
    private String number;
    /**
     * The signing, actuate and expiration dates are kept as text exactly as the server sent them
     * and are never parsed here.
     */
    private String signingDate;
    private String actuateDate;
    private String expirationDate;
    private String publishingSourceInfo;
    private String govRegistrationNumber;
    /**
     * Names the publication of this document that the other fields describe.
     */
    private String loadedPublicationID;
    /**
     * relations may be null; it must itself be Serializable, or serialising a Document throws
     * NotSerializableException.
     */
    private DocumentRelations relations;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getNumber() {
        return number;
    }

    public String getSigningDate() {
        return signingDate;
    }

    public String getActuateDate() {
        return actuateDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getPublishingSourceInfo() {
        return publishingSourceInfo;
    }

    public String getGovRegistrationNumber() {
        return govRegistrationNumber;
    }

    public String getLoadedPublicationID() {
        return loadedPublicationID;
    }

    public DocumentRelations getRelations() {
        return relations;
    }
}
