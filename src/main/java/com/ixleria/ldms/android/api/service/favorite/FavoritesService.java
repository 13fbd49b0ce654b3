/*
 * Contract for favorite documents: saving one for offline reading, listing, opening and deleting
 * the saved copies, and merging them with the server's favorites. Asynchronous operations report
 * through a ServiceCallback, while isFavorite and getFavoritePublicationIdsByDocument return
 * directly to the caller.
 */
package com.ixleria.ldms.android.api.service.favorite;

import android.app.Activity;
import android.content.Context;

import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentStructure;
import com.ixleria.ldms.android.api.model.document.FavoriteDocument;
import com.ixleria.ldms.android.api.model.document.SimpleFavoriteDocument;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;

import java.util.List;
import java.util.Map;

public interface FavoritesService {

    void makeFavorite(Context context, Document document, ServiceCallback<SimpleFavoriteDocument> callback);

    void getSimpleFavoriteDocuments(Context context, ServiceCallback<Map<String, List<SimpleFavoriteDocument>>> callback);

    void deleteFromFavorite(Context context, SimpleFavoriteDocument document, ServiceCallback<Void> callback);

    boolean isFavorite(String documentId, String publicationId);

    /**
     * Returns the publication ids saved for the given document, an empty list when none are.
     */
    List<String> getFavoritePublicationIdsByDocument(Document document);

    void getFavoritePublication(Activity context, String documentId, String publicationId, ServiceCallback<FavoriteDocument> callback);

    void getFavoritePublicationTreeStructure(Activity context, String documentId, String publicationId, ServiceCallback<DocumentStructure> callback);

    /**
     * The Boolean passed to the callback tells whether the local favorites changed.
     */
    void syncFavoriteDocuments(Context context, ServiceCallback<Boolean> serviceCallback);
}
