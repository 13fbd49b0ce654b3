package com.ixleria.ldms.android.api.model.document;

import com.ixleria.ldms.android.api.model.URL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A document that refers to (or explains) this one. links are the places it does so; only their
 * number is shown.
 */
public class BackReference implements Serializable {
    private String title;
    private String group;
    private List<URL> links = new ArrayList<>();
    private URL self;

    public String getTitle() {
        return title;
    }

    public String getGroup() {
        return group;
    }

    public List<URL> getLinks() {
        return links;
    }

    public URL getSelf() {
        return self;
    }
}
