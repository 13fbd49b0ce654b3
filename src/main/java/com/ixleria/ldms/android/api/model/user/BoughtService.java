package com.ixleria.ldms.android.api.model.user;

import com.ixleria.ldms.android.api.model.URL;

import java.io.Serializable;

/**
 * A service the user paid for. document is null unless the service is for one document.
 */
public class BoughtService implements Serializable {
    private String type;
    private String status;
    private String payDate;
    private String expirationDate;
    private ServiceDocument document;

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getPayDate() {
        return payDate;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public ServiceDocument getDocument() {
        return document;
    }

    /**
     * Link to the bought document and its title.
     */
    public static class ServiceDocument extends URL {
        private String documentTitle;

        public String getDocumentTitle() {
            return documentTitle;
        }
    }
}
