/*
 * Declares callback-based document operations: content, search, single documents, back references,
 * explanations, changer documents and structure. Each method returns void and delivers its
 * payload, or a ServiceException, through a ServiceCallback typed to the expected result.
 * Overloads that take a ScreenLocker.LoadingType and a LoadingListener let callers control a
 * loading indicator. The rest take only a context, a target and a callback.
 */
package com.ixleria.ldms.android.api.service.documents;

import android.content.Context;

import com.ixleria.ldms.android.api.model.URL;
import com.ixleria.ldms.android.api.model.document.BackReference;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentChanger;
import com.ixleria.ldms.android.api.model.document.DocumentSearchResultWrapper;
import com.ixleria.ldms.android.api.model.document.DocumentStructure;
import com.ixleria.ldms.android.api.request.DocumentFilter;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.listener.LoadingListener;

import java.util.List;

public interface DocumentsService {
    void getDocumentContent(final Context context, final String url, ServiceCallback<String> serviceCallback);

    void searchDocuments(final Context context, final DocumentFilter filter, ScreenLocker.LoadingType loadingType, LoadingListener listener, ServiceCallback<DocumentSearchResultWrapper> serviceCallback);

    /**
     * Takes a ready path instead of a filter, for callers that already hold a complete search
     * address.
     */
    void searchDocuments(final Context context, final String path, ScreenLocker.LoadingType loadingType, LoadingListener listener, ServiceCallback<DocumentSearchResultWrapper> serviceCallback);

    void getDocument(final Context context, final String docId, ScreenLocker.LoadingType loadingType, LoadingListener loadingListener, ServiceCallback<Document> serviceCallback);

    void getDocument(Context context, URL url, ServiceCallback<Document> serviceCallback);

    /**
     * partId may be null to request the document-level back references instead of a single part's.
     */
    void getDocumentBackReferences(final Context context, Document document, String partId, ScreenLocker.LoadingType loadingType, LoadingListener loadingListener, ServiceCallback<List<BackReference>> serviceCallback);

    void getDocumentExplanations(final Context context, Document document, String partId, ScreenLocker.LoadingType loadingType, LoadingListener loadingListener, ServiceCallback<List<BackReference>> serviceCallback);

    void getChangerDocument(Context context, DocumentChanger documentChanger, ServiceCallback<Document> serviceCallback);

    void getDocumentStructure(final Context context, final String url, ScreenLocker.LoadingType loadingType, LoadingListener loadingListener, ServiceCallback<DocumentStructure> serviceCallback);
}
