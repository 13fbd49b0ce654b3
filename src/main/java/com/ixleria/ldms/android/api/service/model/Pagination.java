/*
 * Holds the self, next and prev links of a paged result as URL values. It has a no-argument
 * constructor and plain getters and setters, and it implements Serializable.
 */
package com.ixleria.ldms.android.api.service.model;

import com.ixleria.ldms.android.api.model.URL;

import java.io.Serializable;

public class Pagination implements Serializable {
    private URL self;
    private URL next;
    private URL prev;

    public Pagination() {
    }

    public URL getSelf() {
        return self;
    }

    public void setSelf(URL self) {
        this.self = self;
    }

    public URL getNext() {
        return next;
    }

    public void setNext(URL next) {
        this.next = next;
    }

    public URL getPrev() {
        return prev;
    }

    public void setPrev(URL prev) {
        this.prev = prev;
    }
}
