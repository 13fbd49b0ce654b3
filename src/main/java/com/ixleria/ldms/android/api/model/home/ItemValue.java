package com.ixleria.ldms.android.api.model.home;

import java.io.Serializable;

/**
 * A key and its label (or, for avatars, its image URL).
 */
public class ItemValue implements Serializable {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
