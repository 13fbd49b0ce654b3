/*
 * Implements DocumentsService by building one request per call. A JsonCommand or ContentCommand
 * carries the address and a callback wrapper that holds the caller's ServiceCallback and a
 * CustomResponse subclass. A ServiceCaller.Builder wraps that command, with an optional loading
 * type and listener, and then calls build(). Addresses take two forms: uriAppend adds a relative
 * path such as "document/42", while uri takes a full href from a model link or a caller string.
 * Both search methods build their request only after a ConnectionChecker success.
 */
package com.ixleria.ldms.android.api.service.documents;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.URL;
import com.ixleria.ldms.android.api.model.document.BackReference;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentChanger;
import com.ixleria.ldms.android.api.model.document.DocumentSearchResultWrapper;
import com.ixleria.ldms.android.api.model.document.DocumentStructure;
import com.ixleria.ldms.android.api.model.document.PartStatistic;
import com.ixleria.ldms.android.api.request.DocumentFilter;
import com.ixleria.ldms.android.api.service.common.Command;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceCaller;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.common.content.ContentCallbackWrapper;
import com.ixleria.ldms.android.api.service.common.content.ContentCommand;
import com.ixleria.ldms.android.api.service.common.json.JsonCallbackWrapper;
import com.ixleria.ldms.android.api.service.common.json.JsonCommand;
import com.ixleria.ldms.android.listener.LoadingListener;
import com.ixleria.ldms.android.utils.ConnectionChecker;
import com.ixleria.ldms.android.utils.URLUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentsServiceImpl implements DocumentsService {

    /**
     * Returns a new instance on each call; the class has no fields, so instances are
     * interchangeable.
     */
    public static DocumentsService newInstance() {
        return new DocumentsServiceImpl();
    }

    /**
     * Fetches HTML content from the full url with one query parameter, language, read from
     * App.getAppLang() at call time. No loading type or listener is set, and the callback reaches
     * the request only through the ContentCallbackWrapper.
     */
    @Override
    public void getDocumentContent(final Context context, final String url, final ServiceCallback<String> serviceCallback) {
        Map<String, String> params = new HashMap<>();
        params.put("language", App.getAppLang());
        new ServiceCaller.Builder<String>(context)
                .command(new ContentCommand.Builder(context, Command.HeaderType.HTML_CONTENT)
                        .uri(url)
                        .params(params)
                        .contentCallbackWrapper(new ContentCallbackWrapper(serviceCallback, context))
                        .build()
                ).build();
    }

    /**
     * The cast to Activity requires context to be an Activity; any other Context throws
     * ClassCastException before the connection check begins. The filter is turned into a query
     * string only inside onSuccess, so nothing is built when the check fails.
     */
    @Override
    public void searchDocuments(final Context context, final DocumentFilter documentSearchFilter,
                                final ScreenLocker.LoadingType loadingType, final LoadingListener loadingListener,
                                final ServiceCallback<DocumentSearchResultWrapper> serviceCallback) {

        new ConnectionChecker.Builder((Activity) context).callBack(new ConnectionChecker.CallBack() {
            @Override
            public void onSuccess() {
                // The returned string begins with "?", so the appended path becomes
                // "documents-search?..." with the query directly after the resource name.
                String path = getDocumentSearchUrl(documentSearchFilter);
                Log.i("Search", path);
                // Here the callback goes both to ServiceCaller.Builder and to the
                // JsonCallbackWrapper.
                new ServiceCaller.Builder<DocumentSearchResultWrapper>(context)
                        .loadingType(loadingType)
                        .loadingListener(loadingListener)
                        .serviceCallback(serviceCallback)
                        .command(new JsonCommand.Builder<DocumentSearchResultWrapper>(context)
                                .uriAppend("documents-search" + path)
                                .callbackWrapper(new JsonCallbackWrapper<>(serviceCallback, DocumentSearchResponse.class, context))
                                .build()
                        ).build();

            }

            @Override
            public void onError() {
                // A failed connection check reaches the caller as a ServiceException with
                // NETWORK_ERROR and an empty message, and no request is built.
                serviceCallback.onError(new ServiceException(ServiceErrorCode.NETWORK_ERROR, ""));
            }
        }).build();

    }

    /**
     * Same flow as the filter variant, including the Activity cast, but path is used whole as the
     * uri. It must therefore already be a complete address with any query string.
     */
    @Override
    public void searchDocuments(final Context context, final String path,
                                final ScreenLocker.LoadingType loadingType, final LoadingListener loadingListener,
                                final ServiceCallback<DocumentSearchResultWrapper> serviceCallback) {

        new ConnectionChecker.Builder((Activity) context).callBack(new ConnectionChecker.CallBack() {
            @Override
            public void onSuccess() {
                new ServiceCaller.Builder<DocumentSearchResultWrapper>(context)
                        .loadingType(loadingType)
                        .loadingListener(loadingListener)
                        .serviceCallback(serviceCallback)
                        .command(new JsonCommand.Builder<DocumentSearchResultWrapper>(context)
                                .uri(path)
                                .callbackWrapper(new JsonCallbackWrapper<>(serviceCallback, DocumentSearchResponse.class, context))
                                .build()
                        ).build();

            }

            @Override
            public void onError() {
                serviceCallback.onError(new ServiceException(ServiceErrorCode.NETWORK_ERROR, ""));
            }
        }).build();

    }

    /**
     * Builds the relative path "document/" + docId without encoding; docId "42" gives
     * "document/42".
     */
    @Override
    public void getDocument(final Context context, final String docId,
                            final ScreenLocker.LoadingType loadingType, final LoadingListener loadingListener,
                            final ServiceCallback<Document> serviceCallback) {

        new ServiceCaller.Builder<Document>(context)
                .loadingType(loadingType)
                .loadingListener(loadingListener)
                .command(new JsonCommand.Builder<Document>(context)
                        .uriAppend("document" + "/" + docId)
                        .callbackWrapper(new JsonCallbackWrapper<Document>(serviceCallback, DocumentResponse.class, context))
                        .build()
                ).build();
    }

    /**
     * Follows the href of a model URL, so url must be non-null; no loading type or listener is
     * set.
     */
    @Override
    public void getDocument(Context context, URL url, ServiceCallback<Document> serviceCallback) {
        new ServiceCaller.Builder<Document>(context)
                .command(new JsonCommand.Builder<Document>(context)
                        .uri(url.getHref())
                        .callbackWrapper(new JsonCallbackWrapper<>(serviceCallback, DocumentResponse.class, context))
                        .build()
                ).build();
    }

    /**
     * The address is chosen in order: first the back-references link of the part whose id equals
     * partId, then the document-level link. Example: partId "p3" that matches a PartStatistic with
     * such a link uses that href. A null partId, no match, or a match without the link all fall
     * back to document.getRelations().getBackReferences(), which must then be non-null.
     */
    @Override
    public void getDocumentBackReferences(final Context context, Document document, String partId,
                                          final ScreenLocker.LoadingType loadingType, final LoadingListener loadingListener,
                                          final ServiceCallback<List<BackReference>> serviceCallback) {

        PartStatistic partStatistic = getPartStatisticById(document.getRelations().getPartStatistics(), partId);

        String url = partStatistic != null && partStatistic.getBackReferences() != null ?
                partStatistic.getBackReferences().getHref() :
                document.getRelations().getBackReferences().getHref();

        new ServiceCaller.Builder<List<BackReference>>(context)
                .loadingType(loadingType)
                .loadingListener(loadingListener)
                .command(new JsonCommand.Builder<List<BackReference>>(context)
                        .uri(url)
                        .callbackWrapper(new JsonCallbackWrapper<>(serviceCallback, BackReferencesResponse.class, context))
                        .build()
                ).build();
    }

    /**
     * Linear search that returns the first element whose part id equals id, or null. A null id
     * returns at once without reading list, so list may be null only in that case. Otherwise list
     * and each element's part id must be non-null, since equals is called on the element's id.
     */
    private PartStatistic getPartStatisticById(List<PartStatistic> list, String id) {
        if (id == null) {
            return null;
        }
        for (PartStatistic partStatistic : list) {
            if (partStatistic.getPartId().equals(id)) {
                return partStatistic;
            }
        }
        return null;
    }

    /**
     * Same selection as getDocumentBackReferences, but using the explanations links. The response
     * goes through BackReferencesResponse, so explanations arrive as List<BackReference>.
     */
    @Override
    public void getDocumentExplanations(final Context context, Document document, String partId,
                                        final ScreenLocker.LoadingType loadingType, final LoadingListener loadingListener,
                                        final ServiceCallback<List<BackReference>> serviceCallback) {

        PartStatistic partStatistic = getPartStatisticById(document.getRelations().getPartStatistics(), partId);

        String url = partStatistic != null && partStatistic.getExplanations() != null ?
                partStatistic.getExplanations().getHref() :
                document.getRelations().getExplanations().getHref();

        new ServiceCaller.Builder<List<BackReference>>(context)
                .loadingType(loadingType)
                .loadingListener(loadingListener)
                .command(new JsonCommand.Builder<List<BackReference>>(context)
                        .uri(url)
                        .callbackWrapper(new JsonCallbackWrapper<>(serviceCallback, BackReferencesResponse.class, context))
                        .build()
                ).build();
    }

    /**
     * Loads the document that a DocumentChanger points to by following its self link in full; no
     * loading type or listener is set.
     */
    @Override
    public void getChangerDocument(Context context, DocumentChanger documentChanger,
                                   ServiceCallback<Document> serviceCallback) {

        new ServiceCaller.Builder<Document>(context)
                .command(new JsonCommand.Builder<Document>(context)
                        .uri(documentChanger.getSelf().getHref())
                        .callbackWrapper(new JsonCallbackWrapper<>(serviceCallback, DocumentResponse.class, context))
                        .build()
                ).build();
    }

    @Override
    public void getDocumentStructure(final Context context, final String url,
                                     final ScreenLocker.LoadingType loadingType,
                                     final LoadingListener loadingListener,
                                     final ServiceCallback<DocumentStructure> serviceCallback) {

        new ServiceCaller.Builder<DocumentStructure>(context)
                .loadingType(loadingType)
                .loadingListener(loadingListener)
                .command(new JsonCommand.Builder<DocumentStructure>(context)
                        .uri(url)
                        .callbackWrapper(new JsonCallbackWrapper<>(serviceCallback, DocumentStructureResponse.class, context))
                        .build()
                ).build();

    }

    /**
     * Starts from "?" and appends the sixteen filter fields in a fixed order, each through
     * URLUtils.getUrlParam. searchDocuments places the result after "documents-search".
     */
    private String getDocumentSearchUrl(DocumentFilter filter) {
        StringBuilder url = new StringBuilder("?");
        // The third argument, url.length() > 1, is true once anything follows the leading "?". It
        // is evaluated again on each line, so every call learns whether an earlier parameter
        // produced output. Example: if query adds text, query_target and every later call get
        // true; if query adds nothing, query_target still gets false.
        url.append(URLUtils.getUrlParam("query", filter.getQuery(), url.length() > 1));
        url.append(URLUtils.getUrlParam("query_target", filter.getQueryTarget(), url.length() > 1));

        url.append(URLUtils.getUrlParam("group", filter.getGroup(), url.length() > 1));
        url.append(URLUtils.getUrlParam("type", filter.getType(), url.length() > 1));
        url.append(URLUtils.getUrlParam("issuer", filter.getIssuer(), url.length() > 1));

        url.append(URLUtils.getUrlParam("signing_date_from", filter.getSigningDateFrom(), url.length() > 1));
        url.append(URLUtils.getUrlParam("signing_date_to", filter.getSigningDateTo(), url.length() > 1));

        url.append(URLUtils.getUrlParam("publishing_date_from", filter.getPublishingDateFrom(), url.length() > 1));
        url.append(URLUtils.getUrlParam("publishing_date_to", filter.getPublishingDateTo(), url.length() > 1));

        url.append(URLUtils.getUrlParam("number", filter.getNumber(), url.length() > 1));
        url.append(URLUtils.getUrlParam("registration_code", filter.getRegistrationCode(), url.length() > 1));
        url.append(URLUtils.getUrlParam("status", filter.getStatus(), url.length() > 1));
        url.append(URLUtils.getUrlParam("additional_status", filter.getAdditionalStatus(), url.length() > 1));

        url.append(URLUtils.getUrlParam("sort", filter.getSort(), url.length() > 1));

        // The paging fields come last, after sort, so they end the query string.
        url.append(URLUtils.getUrlParam("limit", filter.getLimit(), url.length() > 1));
        url.append(URLUtils.getUrlParam("page", filter.getPage(), url.length() > 1));

        return url.toString();
    }

}
