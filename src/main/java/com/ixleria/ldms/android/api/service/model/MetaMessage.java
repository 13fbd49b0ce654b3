package com.ixleria.ldms.android.api.service.model;

import java.io.Serializable;

/**
 * A coded message from the server, e.g. 202: the publication is not paid for.
 */
public class MetaMessage implements Serializable {
    private int code;
    private String description;

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
