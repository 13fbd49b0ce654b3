/*
 * Keeps favorite documents stored on the device and in step with the server. Saving a favorite
 * fetches the publication's structure JSON (when it has a link) and then its HTML content with
 * Volley, writes the HTML to app storage and stores an entity in the local database; user
 * additions and removals are also logged as actions. Reads run on a new thread and post their
 * result through a Handler. Sync fetches the server list, merges it with local entities and logged
 * actions, then downloads, deletes or posts changes and blocks on a semaphore until every request
 * has answered.
 */
package com.ixleria.ldms.android.api.service.favorite;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixleria.ldms.android.api.database.DBInstance;
import com.ixleria.ldms.android.api.database.tables.FavoriteDocumentActionEntity;
import com.ixleria.ldms.android.api.database.tables.FavoriteDocumentEntity;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.VoidResponse;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.DocumentPublication;
import com.ixleria.ldms.android.api.model.document.DocumentStructure;
import com.ixleria.ldms.android.api.model.document.FavoriteDocument;
import com.ixleria.ldms.android.api.model.document.SimpleFavoriteDocument;
import com.ixleria.ldms.android.api.model.favorite.FavoriteDocumentExternal;
import com.ixleria.ldms.android.api.service.common.HTTPHeadersManager;
import com.ixleria.ldms.android.api.service.common.RequestQueue;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceCaller;
import com.ixleria.ldms.android.api.service.common.json.JsonCallbackWrapper;
import com.ixleria.ldms.android.api.service.common.json.JsonCommand;
import com.ixleria.ldms.android.api.service.documents.DocumentResponse;
import com.ixleria.ldms.android.api.service.documents.DocumentStructureResponse;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.utils.DateUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class FavoritesServiceImpl implements FavoritesService {

    /**
     * Passed to the error listener only as the log message, naming which download step failed.
     */
    private static final String STRUCTURE_LOAD_ERROR = "STRUCTURE_LOAD_ERROR";
    private static final String CONTENT_LOAD_ERROR = "CONTENT_LOAD_ERROR";

    public static FavoritesService newInstance() {
        return new FavoritesServiceImpl();
    }

    /**
     * Public saves are user actions, so they are logged as ADD for the next sync to push to the
     * server.
     */
    @Override
    public void makeFavorite(final Context context, final Document document, final ServiceCallback<SimpleFavoriteDocument> callback) {
        makeFavoriteInternal(context, document, true, callback);
    }

    /**
     * recordAction is false when sync itself adds a document that came from the server, so the ADD
     * is not logged and later sent back as a create. The chain is: structure GET (optional),
     * content GET, then createFavoriteDocument, each step started from the previous step's
     * listener.
     */
    private void makeFavoriteInternal(final Context context, final Document document, final boolean recordAction, final ServiceCallback<SimpleFavoriteDocument> callback) {
        // Without a structure link the content is loaded straight away and the entity is saved
        // with a null structure JSON.
        if (getPublication(document).getStructure() != null) {
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String structureStr) {
                    loadDocumentHtmlContent(context, document, structureStr, recordAction, callback);
                }
            };
            Request<String> structureRequest = new StringRequest(Request.Method.GET, getPublication(document).getStructure().getHref(),
                    responseListener, getErrorListener(STRUCTURE_LOAD_ERROR, callback)) {

                // These headers replace Volley's defaults entirely, unlike the content request,
                // which merges them.
                @Override
                public Map<String, String> getHeaders() {
                    return HTTPHeadersManager.getRequestJsonHeaders(context);
                }
            };
            RequestQueue.getInstance(context).getRequestQueue().add(structureRequest);
        } else {
            loadDocumentHtmlContent(context, document, null, recordAction, callback);
        }
    }

    /**
     * Groups saved entities by document id, since one document may have several saved
     * publications; e.g. entities (D1,P1), (D1,P2), (D2,P1) give {D1: [P1, P2], D2: [P1]}.
     */
    @Override
    public void getSimpleFavoriteDocuments(final Context context, final ServiceCallback<Map<String, List<SimpleFavoriteDocument>>> callback) {
        // Bound to the main looper, so the callback runs on the main thread even though the query
        // runs on a worker thread.
        final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<FavoriteDocumentEntity> favoriteDocumentEntities = DBInstance.get().loadFavorites();
                final Map<String, List<SimpleFavoriteDocument>> docs = new HashMap<>();
                for (FavoriteDocumentEntity fde : favoriteDocumentEntities) {
                    if (docs.containsKey(fde.getDocumentId())) {
                        docs.get(fde.getDocumentId()).add(getSimpleDocumentFromEntity(fde));
                    } else {
                        docs.put(fde.getDocumentId(), new ArrayList<>(Collections.singletonList(getSimpleDocumentFromEntity(fde))));
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(docs, null);
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes the HTML file, then the database row, then logs a REMOVE action whose time sync
     * compares with the server's last check.
     */
    @Override
    public void deleteFromFavorite(final Context context, final SimpleFavoriteDocument document, final ServiceCallback<Void> callback) {
        final android.os.Handler mainHandler = new android.os.Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                FavoriteDocumentEntity fd = DBInstance.get().getFavorite(document.getDocumentId(), document.getPublicationId());
                new FileManager(fd.getFilename()).removeFile();
                DBInstance.get().removeFavorite(document.getDocumentId(), document.getPublicationId());
                recordFavoriteAction(fd.getDocumentId(), fd.getPublicationId(), "REMOVE");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(null, null);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns null when no structure was stored, since Gson yields null for null JSON input.
     */
    private DocumentStructure getDocumentStructureFromEntity(FavoriteDocumentEntity entity) {
        final Gson gson = new Gson();
        final DocumentStructureResponse structureResponse = gson.fromJson(entity.getStructureJson(), DocumentStructureResponse.class);
        return structureResponse != null ? structureResponse.getResult().getData() : null;
    }

    @Override
    public boolean isFavorite(String documentId, String publicationId) {
        return DBInstance.get().isFavoriteDocument(documentId, publicationId);
    }

    /**
     * Scans every saved favorite on the calling thread, matching only on document id.
     */
    @Override
    public List<String> getFavoritePublicationIdsByDocument(Document document) {
        final List<FavoriteDocumentEntity> favoriteDocumentEntities = DBInstance.get().loadFavorites();
        final List<String> publicationIds = new ArrayList<>();
        for (FavoriteDocumentEntity fde : favoriteDocumentEntities) {
            if (fde.getDocumentId().equals(document.getId())) {
                publicationIds.add(fde.getPublicationId());
            }
        }
        return publicationIds;
    }

    /**
     * Loads the entity off the main thread but builds the FavoriteDocument, including its JSON
     * parsing, inside the posted runnable.
     */
    @Override
    public void getFavoritePublication(final Activity context, final String documentId, final String publicationId, final ServiceCallback<FavoriteDocument> callback) {
        final android.os.Handler mainHandler = new android.os.Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final FavoriteDocumentEntity fd = DBInstance.get().getFavorite(documentId, publicationId);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(getDocumentFromEntity(fd), null);
                    }
                });
            }
        }).start();
    }

    @Override
    public void getFavoritePublicationTreeStructure(Activity context, final String documentId, final String publicationId, final ServiceCallback<DocumentStructure> callback) {
        final android.os.Handler mainHandler = new android.os.Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final FavoriteDocumentEntity fd = DBInstance.get().getFavorite(documentId, publicationId);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(getDocumentStructureFromEntity(fd), null);
                    }
                });
            }
        }).start();
    }

    /**
     * The server list arrives through ServiceCaller; merging then moves to a new thread because
     * mergeFavoriteDocuments blocks until all the requests it starts have answered.
     */
    @Override
    public void syncFavoriteDocuments(final Context context, final ServiceCallback<Boolean> callback) {
        new ServiceCaller
                .Builder<FavoriteDocumentsResponse>(context)
                .loadingType(ScreenLocker.LoadingType.NONE)
                .command(new JsonCommand
                        .Builder<FavoriteDocumentsResponse>(context)
                        .uriAppend("favorites/")
                        .callbackWrapper(new JsonCallbackWrapper<>(new ServiceCallback<List<FavoriteDocumentExternal>>() {
                            @Override
                            public void onResponse(final List<FavoriteDocumentExternal> favs, Meta meta) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final List<FavoriteDocumentEntity> savedFavorites = DBInstance.get().loadFavorites();
                                        final List<FavoriteDocumentActionEntity> favoriteActions = DBInstance.get().getFavoriteActions();
                                        mergeFavoriteDocuments(savedFavorites, favs, favoriteActions, context, callback);
                                    }
                                }).start();
                            }

                            @Override
                            public void onError(ServiceException serviceException) {
                                callback.onError(serviceException);
                            }

                        }, FavoriteDocumentsResponse.class, context)).build())
                .build();
    }

    /**
     * Matches local and server favorites by document id alone, and turns logged actions into
     * server updates so offline changes win. Example: local {A, B}, server {B, C}, actions ADD A
     * and REMOVE C (after C's last check): A goes to add externally and so is not removed locally,
     * C goes to remove externally and so is not added locally, and B stays. Two requests are then
     * awaited and the callback gets false, because nothing changed locally.
     */
    private void mergeFavoriteDocuments(List<FavoriteDocumentEntity> savedFavorites, List<FavoriteDocumentExternal> externalFavs, List<FavoriteDocumentActionEntity> favoriteActions, final Context context, final ServiceCallback<Boolean> callback) {
        Set<String> favsToAddLocally = new HashSet<>();
        Set<String> favsToRemoveLocally = new HashSet<>();

        Set<String> favsToAddExternally = new HashSet<>();
        Set<String> favsToRemoveExternally = new HashSet<>();

        Set<String> allLocalDocumentIDs = new HashSet<>();
        for (FavoriteDocumentEntity localFav : savedFavorites) {
            allLocalDocumentIDs.add(localFav.getDocumentId());
        }

        // When the server lists a document id more than once, the last entry wins.
        Map<String, FavoriteDocumentExternal> externalFavorites = new HashMap<>();
        for (FavoriteDocumentExternal externalFav : externalFavs) {
            externalFavorites.put(externalFav.getDocumentId(), externalFav);
        }

        // An id can never land in both external sets, because ADD needs the id missing from the
        // server list and REMOVE needs it present, so the union used later has as many entries as
        // the wait count expects.
        for (FavoriteDocumentActionEntity action : favoriteActions) {
            switch (action.getAction()) {
                case "ADD":
                    if (!externalFavorites.containsKey(action.getDocumentId())) {
                        favsToAddExternally.add(action.getDocumentId());
                    }
                    break;
                case "REMOVE":
                    // Action time is epoch milliseconds. A removal is pushed only when the server
                    // has no last check time or the removal came later, e.g. removed at 10:05,
                    // server checked at 10:00, so delete; checked at 10:10, so the server entry is
                    // kept.
                    Date actionTime = new Date(action.getActionTime());
                    FavoriteDocumentExternal externalFav = externalFavorites.get(action.getDocumentId());
                    if (externalFav != null) {
                        if (externalFav.getLastChecked() == null || actionTime.compareTo(DateUtils.parseDateTime(externalFav.getLastChecked())) > 0) {
                            favsToRemoveExternally.add(action.getDocumentId());
                        }
                    }
                    break;
            }
        }

        // Server favorites missing locally are downloaded unless the user removed them here.
        for (FavoriteDocumentExternal externalFav : externalFavs) {
            if (!allLocalDocumentIDs.contains(externalFav.getDocumentId())) {
                if (!favsToRemoveExternally.contains(externalFav.getDocumentId()))
                    favsToAddLocally.add(externalFav.getDocumentId());
            }
        }

        // Local favorites missing on the server are dropped unless the user added them here and
        // they are still waiting to be sent.
        for (FavoriteDocumentEntity localFav : savedFavorites) {
            if (!externalFavorites.containsKey(localFav.getDocumentId())) {
                if (!favsToAddExternally.contains(localFav.getDocumentId()))
                    favsToRemoveLocally.add(localFav.getDocumentId());
            }
        }

        // Starts at zero permits; every download or server request releases exactly one, on
        // success or on error. hasError is only ever given true, so it records whether any of them
        // failed.
        final Semaphore progressSem = new Semaphore(0);
        final Set<Boolean> hasError = new HashSet<>();

        // Local removal is synchronous and releases no permits, so it is not counted in the wait
        // below.
        removeFavsLocally(favsToRemoveLocally, savedFavorites);
        addFavsLocally(favsToAddLocally, context, progressSem, hasError);
        addAndRemoveFavsExternally(favsToAddExternally, favsToRemoveExternally, context, progressSem, hasError);

        int currentProgressVal = 0;
        // Waits for one permit per download and per server create or delete request.
        while (currentProgressVal < favsToAddLocally.size() + favsToAddExternally.size() + favsToRemoveExternally.size()) {
            try {
                progressSem.acquire();
                currentProgressVal++;
            } catch (InterruptedException e) {
                // An interrupted wait reports the error and keeps the logged actions for the next
                // sync.
                callback.onError(new ServiceException(e));
                return;
            }
        }

        // Logged actions are cleared only when every request succeeded, so a failed sync retries
        // the same changes next time.
        if (!hasError.contains(true)) {
            if (!favoriteActions.isEmpty()) {
                DBInstance.get().removeFavoriteActions();
            }
            // Result is true only when favorites were added or removed on the device, telling the
            // caller to refresh.
            callback.onResponse(!favsToAddLocally.isEmpty() || !favsToRemoveLocally.isEmpty(), null);
        } else {
            callback.onError(null);
        }
    }

    /**
     * Removes every saved publication of each listed document, deleting its file before its row.
     */
    private void removeFavsLocally(Set<String> favsToRemoveLocally, List<FavoriteDocumentEntity> savedFavorites) {
        for (FavoriteDocumentEntity localFav : savedFavorites) {
            if (favsToRemoveLocally.contains(localFav.getDocumentId())) {
                new FileManager(localFav.getFilename()).removeFile();
                DBInstance.get().removeFavorite(localFav.getDocumentId(), localFav.getPublicationId());
            }
        }
    }

    /**
     * For each id, fetches the document and then saves it through the same structure and content
     * chain as a user save, without logging an action. Each path ends by releasing one permit:
     * save success, save failure or document fetch failure.
     */
    private void addFavsLocally(Set<String> favsToAddLocally, final Context context, final Semaphore semaphore, final Set<Boolean> hasError) {
        for (String documentId : favsToAddLocally) {
            new ServiceCaller.Builder<DocumentResponse>(context)
                    .loadingType(ScreenLocker.LoadingType.NONE)
                    .command(new JsonCommand.Builder<DocumentResponse>(context)
                            .uriAppend("document/" + documentId)
                            .callbackWrapper(new JsonCallbackWrapper<>(new ServiceCallback<Document>() {
                                @Override
                                public void onResponse(final Document document, Meta meta) {
                                    makeFavoriteInternal(context, document, false, new ServiceCallback<SimpleFavoriteDocument>() {
                                        @Override
                                        public void onResponse(SimpleFavoriteDocument data, Meta meta) {
                                            semaphore.release();
                                        }

                                        @Override
                                        public void onError(ServiceException serviceException) {
                                            hasError.add(true);
                                            semaphore.release();
                                            super.onError(serviceException);
                                        }
                                    });
                                }

                                @Override
                                public void onError(ServiceException serviceException) {
                                    hasError.add(true);
                                    semaphore.release();
                                    super.onError(serviceException);
                                }
                            }, DocumentResponse.class, context)).build())
                    .build();
        }
    }

    /**
     * Sends one POST per id, to favorites/<id>/create for ids added here or favorites/<id>/delete
     * for ids removed here; e.g. id 42 added offline becomes favorites/42/create.
     */
    private void addAndRemoveFavsExternally(Set<String> favsToAddExternally, Set<String> favsToRemoveExternally, final Context context, final Semaphore semaphore, final Set<Boolean> hasError) {
        Set<String> allFavsToModify = new HashSet<>();
        allFavsToModify.addAll(favsToAddExternally);
        allFavsToModify.addAll(favsToRemoveExternally);
        for (String documentId : allFavsToModify) {
            boolean isCreate = favsToAddExternally.contains(documentId);
            new ServiceCaller.Builder<VoidResponse>(context)
                    .loadingType(ScreenLocker.LoadingType.NONE)
                    .command(new JsonCommand.Builder<VoidResponse>(context)
                            .method(Request.Method.POST)
                            .uriAppend("favorites/")
                            .uriAppend(documentId)
                            .uriAppend(isCreate ? "/create" : "/delete")
                            .callbackWrapper(new JsonCallbackWrapper<>(new ServiceCallback<com.ixleria.ldms.android.api.model.Void>() {
                                @Override
                                public void onResponse(final com.ixleria.ldms.android.api.model.Void t, Meta meta) {
                                    semaphore.release();
                                }

                                @Override
                                public void onError(ServiceException serviceException) {
                                    hasError.add(true);
                                    semaphore.release();
                                    super.onError(serviceException);
                                }
                            }, VoidResponse.class, context)).build())
                    .build();
        }
    }

    /**
     * structure is the raw structure response body or null; it is stored as is once the content
     * has arrived.
     */
    private void loadDocumentHtmlContent(final Context context, final Document document, final String structure, final boolean recordAction, final ServiceCallback<SimpleFavoriteDocument> callback) {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String content) {
                createFavoriteDocument(context, document, structure, content, recordAction, callback);
            }
        };
        Request<String> contentRequest = new StringRequest(Request.Method.GET, getPublication(document).getContent().getHref(),
                responseListener, getErrorListener(CONTENT_LOAD_ERROR, callback)) {

            // Keeps Volley's default headers and adds the HTML headers on top, overwriting any key
            // they share.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>(super.getHeaders());
                headers.putAll(HTTPHeadersManager.getRequestHtmlHeaders(context));
                return headers;
            }
        };
        RequestQueue.getInstance(context).addToRequestQueue(contentRequest);
    }

    /**
     * Runs in the Volley response listener. The file is named documentId_publicationId.html, so
     * saving the same publication again writes the same path.
     */
    private void createFavoriteDocument(Context context, Document document, String structure, String content, boolean recordAction, ServiceCallback<SimpleFavoriteDocument> callback) {
        String filePath = context.getFilesDir().getAbsolutePath() + "/" + document.getId() + "_" + document.getLoadedPublicationID() + ".html";
        new FileManager(filePath).saveFile(content);
        FavoriteDocumentEntity fd = createFavoriteEntity(filePath, document, structure);
        DBInstance.get().saveFavorite(fd);
        SimpleFavoriteDocument df = getSimpleDocumentFromEntity(fd);
        // Only user saves are logged; saves made during sync pass false here.
        if (recordAction) {
            recordFavoriteAction(df.getDocumentId(), df.getPublicationId(), "ADD");
        }
        callback.onResult(df, null);
    }

    /**
     * Rebuilds the full favorite from the stored document and structure JSON, parsing both again
     * on every call.
     */
    private FavoriteDocument getDocumentFromEntity(FavoriteDocumentEntity entity) {
        final FavoriteDocument document = new FavoriteDocument();
        final Gson gson = new Gson();
        document.setDocument(gson.fromJson(entity.getDocumentJson(), Document.class));
        document.setDocumentId(entity.getDocumentId());
        document.setFilename(entity.getFilename());
        document.setPublicationId(entity.getPublicationId());
        document.setSaveDate(entity.getSaveDate());
        document.setStructure(getDocumentStructureFromEntity(entity));
        return document;
    }

    /**
     * Copies the list fields from the stored document JSON, so the entity must have been saved
     * with its document JSON.
     */
    private SimpleFavoriteDocument getSimpleDocumentFromEntity(FavoriteDocumentEntity entity) {
        final SimpleFavoriteDocument document = new SimpleFavoriteDocument();
        document.setDocumentId(entity.getDocumentId());
        document.setFilename(entity.getFilename());
        document.setPublicationId(entity.getPublicationId());
        document.setSaveDate(entity.getSaveDate());

        Gson gson = new Gson();
        Document d = gson.fromJson(entity.getDocumentJson(), Document.class);
        document.setTitle(d.getTitle());
        document.setType(d.getType());
        document.setIssuer(d.getIssuer());
        document.setNumber(d.getNumber());
        document.setSigningDate(d.getSigningDate());
        return document;
    }

    private FavoriteDocumentEntity createFavoriteEntity(String filePath, Document document, String structure) {
        Gson gson = new Gson();
        FavoriteDocumentEntity entity = new FavoriteDocumentEntity();
        entity.setDocumentId(document.getId());
        entity.setDocumentJson(gson.toJson(document));
        entity.setStructureJson(structure);
        entity.setPublicationId(document.getLoadedPublicationID());
        entity.setFilename("file:///" + filePath);
        entity.setSaveDate(new Date());
        return entity;
    }

    /**
     * Picks the publication whose id matches the document's loaded publication id; returns null
     * when none matches.
     */
    private DocumentPublication getPublication(Document document) {
        for (DocumentPublication publication : document.getRelations().getPublications()) {
            if (publication.getId().equals(document.getLoadedPublicationID())) {
                return publication;
            }
        }
        return null;
    }

    /**
     * Logged actions stay in the database until a sync in which every request succeeds.
     */
    private void recordFavoriteAction(String docId, String pubId, String action) {
        FavoriteDocumentActionEntity entity = new FavoriteDocumentActionEntity();
        entity.setDocumentId(docId);
        entity.setPublicationId(pubId);
        entity.setAction(action);
        entity.setActionTime(new Date().getTime());
        DBInstance.get().recordFavoriteAction(entity);
    }

    /**
     * Logs the failed step under the FAVORITE tag and reports a documentSaveError wrapping the
     * Volley error.
     */
    private Response.ErrorListener getErrorListener(final String errorFor, final ServiceCallback<SimpleFavoriteDocument> callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("FAVORITE", errorFor, error);
                callback.onError(new ServiceException("documentSaveError", new RuntimeException(error)));
            }
        };
    }

}
