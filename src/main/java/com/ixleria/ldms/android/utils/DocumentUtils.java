/*
 * Finds, among a document's related publications, the first one whose id equals the document's
 * loaded-publication id, returning null when none matches or the list is empty.
 */
package com.ixleria.ldms.android.utils;

import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentPublication;

public class DocumentUtils {

    public static DocumentPublication getLoadedPublication(Document doc) {
        DocumentPublication loadedPublication = null;
        for (DocumentPublication publication : doc.getRelations().getPublications()) {
            if (publication.getId().equals(doc.getLoadedPublicationID())) {
                loadedPublication = publication;
                break;
            }
        }
        return loadedPublication;
    }
}
