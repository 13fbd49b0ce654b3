package com.ixleria.ldms.android.api.model;

import java.io.Serializable;

/**
 * A link object from the server: {"href": "..."}.
 */
public class URL implements Serializable {
    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
