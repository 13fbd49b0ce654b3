/*
 * Serializable, read-only holder of Enclosure items that HelperDocumentsListAdapter reads by
 * position; it has no change notification.
 */
package com.ixleria.ldms.android.adapter.document.helper;

import com.ixleria.ldms.android.api.model.document.Enclosure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HelperDocumentListStateManager implements Serializable {

    private List<Enclosure> helperDocuments = new ArrayList<>();

    public HelperDocumentListStateManager(List<Enclosure> helperDocuments) {
        // This keeps the caller's own list, so later changes the caller makes to it show here, but
        // no observer is told about them.
        this.helperDocuments = helperDocuments;
    }

    public int getSize() {
        return helperDocuments.size();
    }

    public Enclosure getHelperDocument(int i) {
        return helperDocuments.get(i);
    }


}
