/*
 * Tests DBService's favourite queries directly on the database from DBInstance, with no activity
 * involved. One test stores favourite rows keyed by document and publication id and checks
 * lookups, a saved duplicate and removal of a single publication. The other feeds the action log
 * and checks which entries it keeps per document, and that clearing it leaves it empty.
 */
package com.ixleria.ldms.android.favorite;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.api.database.DBInstance;
import com.ixleria.ldms.android.api.database.DBService;
import com.ixleria.ldms.android.api.database.tables.FavoriteDocumentActionEntity;
import com.ixleria.ldms.android.api.database.tables.FavoriteDocumentEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** DBServiceImpl's favourite queries as FavoritesServiceImpl calls them, on the ActiveAndroid tables. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesDbTest {

    private DBService db;

    @Before
    public void openDatabase() {
        // Permissions are marked granted before the database is taken from DBInstance.
        App.getSelf().setPermissionsGranted(true);
        db = DBInstance.get();
    }

    private void save(String documentId, String publicationId) {
        FavoriteDocumentEntity entity = new FavoriteDocumentEntity();
        entity.setDocumentId(documentId);
        entity.setPublicationId(publicationId);
        entity.setFilename("file:///" + documentId + "_" + publicationId + ".html");
        entity.setSaveDate(new Date());
        db.saveFavorite(entity);
    }

    private void record(String documentId, String action) {
        FavoriteDocumentActionEntity entity = new FavoriteDocumentActionEntity();
        entity.setDocumentId(documentId);
        // The publication id is derived, so "1" gives "1-1"; the log checks use only the document
        // id and the action.
        entity.setPublicationId(documentId + "-1");
        entity.setAction(action);
        entity.setActionTime(new Date().getTime());
        db.recordFavoriteAction(entity);
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        for (FavoriteDocumentActionEntity action : db.getFavoriteActions()) {
            // Each entry is flattened to id plus action, such as "2ADD", so whole logs compare as
            // lists.
            list.add(action.getDocumentId() + action.getAction());
        }
        return list;
    }

    @Test
    public void favouritesMatchDocumentAndPublicationAndGoPerPublication() {
        save("1", "1-1");
        save("1", "1-2");
        save("2", "2-1");
        assertTrue(db.isFavoriteDocument("1", "1-2"));
        // A match needs both ids: document 1 with another document's publication is not a
        // favourite.
        assertFalse(db.isFavoriteDocument("1", "2-1"));
        assertFalse(db.isFavoriteDocument("2", "1-1"));
        assertEquals("file:///1_1-1.html", db.getFavorite("1", "1-1").getFilename());
        assertNull(db.getFavorite("3", "3-1"));
        save("1", "1-1");
        // Saving ("1", "1-1") a second time still leaves three rows.
        assertEquals(3, db.loadFavorites().size());

        // Removal is per publication; the document's other publication and other documents stay.
        db.removeFavorite("1", "1-1");
        assertFalse(db.isFavoriteDocument("1", "1-1"));
        assertTrue(db.isFavoriteDocument("1", "1-2"));
        assertTrue(db.isFavoriteDocument("2", "2-1"));
    }

    @Test
    public void actionLogKeepsTheLastWordPerDocument() {
        record("1", "ADD");
        record("2", "ADD");
        record("1", "REMOVE");
        // After 1ADD, 2ADD, 1REMOVE, the log keeps 2ADD, 1REMOVE: document 1's earlier entry is
        // dropped and the new one goes last.
        assertEquals(Arrays.asList("2ADD", "1REMOVE"), actions());
        record("1", "ADD");
        assertEquals(Arrays.asList("2ADD", "1ADD"), actions());
        record("1", "ADD");
        // Recording the same action twice keeps both entries.
        assertEquals(Arrays.asList("2ADD", "1ADD", "1ADD"), actions());
        db.removeFavoriteActions();
        assertTrue(db.getFavoriteActions().isEmpty());
    }
}
