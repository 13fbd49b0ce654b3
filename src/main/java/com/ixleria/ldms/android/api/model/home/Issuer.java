package com.ixleria.ldms.android.api.model.home;

import java.util.ArrayList;
import java.util.List;

/**
 * A document issuer and the document groups it issues. toString gives the name, which the
 * autocomplete puts into the field.
 */
public class Issuer {
    private String name;
    private List<String> documentTypeKeys = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<String> getDocumentTypeKeys() {
        return documentTypeKeys;
    }

    @Override
    public String toString() {
        return name;
    }
}
