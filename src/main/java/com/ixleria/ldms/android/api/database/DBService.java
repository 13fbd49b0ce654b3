/*
 * Declares the local store for cached home data and metadata per language, additional info keyed
 * by type, favourite documents keyed by document and publication id, and a log of favourite
 * actions.
 */
package com.ixleria.ldms.android.api.database;

import com.ixleria.ldms.android.api.database.tables.FavoriteDocumentActionEntity;
import com.ixleria.ldms.android.api.database.tables.FavoriteDocumentEntity;
import com.ixleria.ldms.android.api.database.tables.HomeDataEntity;
import com.ixleria.ldms.android.api.database.tables.MetaDataEntity;
import com.ixleria.ldms.android.api.service.users.AdditionalInfo;
import com.ixleria.ldms.android.api.service.users.AdditionalInfoType;

import java.util.List;

public interface DBService {

    /**
     * True only when the home-data and metadata tables each hold exactly as many rows as the
     * number passed in.
     */
    boolean isInitialDataLoaded(int unsignedUserLoginLogoutCounter);

    void updateAdditionalInfo(AdditionalInfo additionalInfo, AdditionalInfoType type);

    AdditionalInfo getAdditionalInfo(AdditionalInfoType type);

    void updateHomeData(String data, String lang);

    void updateMetaData(String data, String lang);

    HomeDataEntity getHomeData(String lang);

    MetaDataEntity getMetaData(String lang);

    List<FavoriteDocumentEntity> loadFavorites();

    boolean isFavoriteDocument(String id, String publicationId);

    /**
     * Removes the favourite row of one publication of the document.
     */
    void removeFavorite(String id, String publicationId);

    void saveFavorite(FavoriteDocumentEntity favoriteDocument);

    void recordFavoriteAction(FavoriteDocumentActionEntity favoriteDocumentAction);

    /**
     * Returns null when no favourite matches both ids.
     */
    FavoriteDocumentEntity getFavorite(String documentId, String publicationId);

    /**
     * Returns the whole action log for all documents; removeFavoriteActions empties it in one
     * step.
     */
    List<FavoriteDocumentActionEntity> getFavoriteActions();

    void removeFavoriteActions();
}
