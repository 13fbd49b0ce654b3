package com.ixleria.ldms.android.api.service.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Response messages and, for paged results, the page links.
 */
public class Meta implements Serializable {
    private List<MetaMessage> messages = new ArrayList<>();
    private Pagination pagination;

    public List<MetaMessage> getMessages() {
        return messages;
    }

    public Pagination getPagination() {
        return pagination;
    }
}
