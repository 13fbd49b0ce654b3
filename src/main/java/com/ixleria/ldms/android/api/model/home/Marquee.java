package com.ixleria.ldms.android.api.model.home;

import com.ixleria.ldms.android.api.model.URL;

import java.io.Serializable;

/**
 * Count of newly published documents of one group; self is the search that lists them.
 */
public class Marquee implements Serializable {
    private String name;
    private String count;
    private URL self;

    public String getName() {
        return name;
    }

    public String getCount() {
        return count;
    }

    public URL getSelf() {
        return self;
    }
}
