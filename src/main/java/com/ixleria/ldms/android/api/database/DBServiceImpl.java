/*
 * Implements the local store with ActiveAndroid queries, one table per kind of data. Home data and
 * metadata are written by update-or-insert on language, and a null language maps to the default
 * "ka" on both reads and writes. Additional info is replaced per type by deleting and then saving,
 * and favourites are replaced per document and publication pair. Favourite actions form a log:
 * recording an action first prunes earlier actions of the same document, and the whole log is read
 * or cleared at once.
 */
package com.ixleria.ldms.android.api.database;

import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.ixleria.ldms.android.api.database.tables.AdditionalInfoEntity;
import com.ixleria.ldms.android.api.database.tables.FavoriteDocumentActionEntity;
import com.ixleria.ldms.android.api.database.tables.FavoriteDocumentEntity;
import com.ixleria.ldms.android.api.database.tables.Helper;
import com.ixleria.ldms.android.api.database.tables.HomeDataEntity;
import com.ixleria.ldms.android.api.database.tables.MetaDataEntity;
import com.ixleria.ldms.android.api.service.users.AdditionalInfo;
import com.ixleria.ldms.android.api.service.users.AdditionalInfoType;

import java.util.Date;
import java.util.List;

public class DBServiceImpl implements DBService {

    private final static String DEFAULT_LANG = "ka";

    public static DBService newInstance() {
        return new DBServiceImpl();
    }

    @Override
    public boolean isInitialDataLoaded(int unsignedUserLoginLogoutCounter) {
        // Both counts load every row of their table and take the list size.
        int homeDataCount = new Select().from(HomeDataEntity.class).execute().size();
        int metaDataCount = new Select().from(MetaDataEntity.class).execute().size();

        // True only when both counts equal the counter. For example, with a counter of 2, two home
        // rows and one metadata row give false.
        return !((homeDataCount != unsignedUserLoginLogoutCounter)
                || (metaDataCount != unsignedUserLoginLogoutCounter));
    }

    @Override
    public void updateAdditionalInfo(AdditionalInfo additionalInfo, AdditionalInfoType type) {
        // The old row of this type is deleted before the copy is made, so if the copy yields null
        // the type is left with no row at all.
        new Delete().from(AdditionalInfoEntity.class)
                .where("type = ?", type.toString()).execute();

        AdditionalInfoEntity infoEntity = Helper.copyAdditionalInfo(additionalInfo, type);

        if (infoEntity != null) {
            infoEntity.save();
        }
    }

    @Override
    public AdditionalInfo getAdditionalInfo(AdditionalInfoType type) {
        // executeSingle gives null when no row of this type was ever stored, and that null is
        // passed back to the caller.
        AdditionalInfoEntity infoEntity = new Select().from(AdditionalInfoEntity.class)
                .where("type = ?", type.toString()).executeSingle();

        if (infoEntity != null) {
            return Helper.copyAdditionalInfoEntity(infoEntity);
        }

        return null;
    }

    @Override
    public void updateHomeData(String data, String lang) {
        // Updates the language's row if present, otherwise creates it; a null language stands for
        // the default one, as in the lookup. updateDate is refreshed on every write.
        HomeDataEntity homeDataEntity = loadHomeDataEntity(lang);

        if (homeDataEntity == null) {
            homeDataEntity = new HomeDataEntity();
            homeDataEntity.setLang(lang != null ? lang : DEFAULT_LANG);
        }
        homeDataEntity.setData(data);
        homeDataEntity.setUpdateDate(new Date());
        homeDataEntity.save();
    }

    @Override
    public void updateMetaData(String data, String lang) {
        // Same update-or-insert as updateHomeData, applied to the metadata table.
        MetaDataEntity metaDataEntity = loadMetadataEntity(lang);

        if (metaDataEntity == null) {
            metaDataEntity = new MetaDataEntity();
            metaDataEntity.setLang(lang != null ? lang : DEFAULT_LANG);
        }
        metaDataEntity.setData(data);
        metaDataEntity.setUpdateDate(new Date());
        metaDataEntity.save();
    }

    @Override
    public HomeDataEntity getHomeData(String lang) {
        return loadHomeDataEntity(lang);
    }

    @Override
    public MetaDataEntity getMetaData(String lang)  {
        return loadMetadataEntity(lang);
    }

    private HomeDataEntity loadHomeDataEntity(String lang) {
        // A null language maps to the same default used on write, so rows saved with a null
        // language are found by reads with a null language.
        if (lang == null) {
            lang = DEFAULT_LANG;
        }
        return new Select().from(HomeDataEntity.class)
                .where("lang = ?", lang)
                .executeSingle();
    }

    private MetaDataEntity loadMetadataEntity(String lang)  {
        if (lang == null) {
            lang = DEFAULT_LANG;
        }
        return new Select().from(MetaDataEntity.class)
                .where("lang = ?", lang)
                .executeSingle();
    }

    @Override
    public List<FavoriteDocumentEntity> loadFavorites() {
        return new Select().from(FavoriteDocumentEntity.class).execute();
    }

    @Override
    public boolean isFavoriteDocument(String id, String publicationId) {
        return getFavorite(id, publicationId) != null;
    }

    @Override
    public FavoriteDocumentEntity getFavorite(String documentId, String publicationId) {
        // Both conditions must match, so a document with several publications has one row per
        // publication.
        return new Select().from(FavoriteDocumentEntity.class)
                .where("documentId = ?", documentId)
                .where("publicationId = ?", publicationId)
                .executeSingle();
    }

    @Override
    public void removeFavorite(String id, String publicationId) {
        new Delete().from(FavoriteDocumentEntity.class)
                .where("documentId = ?", id)
                .where("publicationId = ?", publicationId)
                .execute();
    }

    @Override
    public void saveFavorite(FavoriteDocumentEntity favoriteDocument) {
        // The old row of the same publication is replaced; the document's other publications stay.
        if (getFavorite(favoriteDocument.getDocumentId(), favoriteDocument.getPublicationId()) != null) {
            deleteFavorite(favoriteDocument.getDocumentId(), favoriteDocument.getPublicationId());
        }
        favoriteDocument.save();
    }

    @Override
    public void recordFavoriteAction(FavoriteDocumentActionEntity documentAction) {
        // This starts as a delete of every action recorded for the document.
        From delete = new Delete().from(FavoriteDocumentActionEntity.class)
                .where("documentId = ?", documentAction.getDocumentId());

        // An ADD action only clears earlier REMOVE actions; any other action clears all actions of the document
        if (documentAction.getAction().equals("ADD")) {
            // For example, if document D's log holds ADD and REMOVE, recording ADD drops only the
            // REMOVE and leaves two ADD rows. Recording REMOVE drops both and leaves a single
            // REMOVE.
            delete = delete.where("action = ?", "REMOVE");
        }

        delete.execute();

        documentAction.save();
    }

    @Override
    public List<FavoriteDocumentActionEntity> getFavoriteActions() {
        return new Select().from(FavoriteDocumentActionEntity.class).execute();
    }

    @Override
    public void removeFavoriteActions() {
        // This empties the log for every document, not just one.
        new Delete().from(FavoriteDocumentActionEntity.class).execute();
    }

    private void deleteFavorite(String documentId, String publicationId) {
        new Delete().from(FavoriteDocumentEntity.class)
                .where("documentId = ?", documentId)
                .where("publicationId = ?", publicationId).execute();
    }
}
