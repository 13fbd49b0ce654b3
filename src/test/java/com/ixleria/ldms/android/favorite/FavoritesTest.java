/*
 * Tests favourites end to end against the replacement server: files and database rows, the
 * Favourites tab, and syncing with server favourites. Before each test a new user is registered
 * through the site form, MainActivity is built and DataLoadingService's timers are stopped, so
 * only syncs the tests start themselves run. Helpers log in and fetch or save documents through
 * ClientAPI, and act as the site or another device with plain HTTP form POSTs carrying the session
 * cookie. Completion is awaited with waitUntil, on flags set in callbacks and on
 * DataLoadingService's static favoritesSyncInProgress, which is read by reflection. After each
 * test, logout waits for any running sync to end.
 */
package com.ixleria.ldms.android.favorite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DataLoadingService;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.ServerTestBase;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.activity.MainActivity;
import com.ixleria.ldms.android.adapter.main.ViewPagerStatefulAdapter;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.database.DBInstance;
import com.ixleria.ldms.android.api.database.tables.FavoriteDocumentActionEntity;
import com.ixleria.ldms.android.api.database.tables.FavoriteDocumentEntity;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.SimpleFavoriteDocument;
import com.ixleria.ldms.android.api.model.user.LoginUser;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.fragment.favorite.FavoriteFragment;
import com.ixleria.ldms.android.model.document.DocumentMenuItemType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites kept as files and rows, listed, removed and synced with the server. */
public class FavoritesTest extends ServerTestBase {

    /**
     * The counter is static, so each test in one run gets a new name: fav1, fav2, and so on.
     */
    private static int users;
    private MainActivity main;
    private String user;

    @Before
    public void start() throws Exception {
        firstStartDone("en");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the syncs a test starts itself run; the timers would add others at random times.
        DataLoadingService.stopTimerTasks();
        user = "fav" + (++users);
        // Registers the user via the site's "user" form; the returned cookie is not needed.
        web("user", "username=" + user + "&password=p&mail=" + user + "@example.org&fullName=F", null);
    }

    @After
    public void logout() throws Exception {
        // Waits out any sync so that logging out does not cut across it.
        waitUntil(notSyncing());
        App.onLogout(App.getSelf());
    }

    /** Runs the main looper until a callback has set the flag. */
    private static void await(final boolean[] flag) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return flag[0];
            }
        });
    }

    private static Field syncField() throws Exception {
        // The field is private and static; notSyncing reads it with a null instance.
        Field field = DataLoadingService.class.getDeclaredField("favoritesSyncInProgress");
        field.setAccessible(true);
        return field;
    }

    private static Callable<Boolean> notSyncing() {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !syncField().getBoolean(null);
            }
        };
    }

    /** The web site or another device of the same user: a form POST, answering the session cookie. */
    private String web(String path, String form, String cookie) throws IOException {
        // Paths are given without a leading slash and appended straight to baseUrl.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test.
        assertEquals(200, c.getResponseCode());
        String set = c.getHeaderField("Set-Cookie");
        // Returns only the name=value part of the Set-Cookie header, or null when the server sets
        // none.
        return set != null ? set.split(";")[0] : null;
    }

    /** Another device of the user adds ("create") or removes ("delete") server favourites. */
    private void otherDevice(String change, String... documentIds) throws IOException {
        // Logs in anew and reuses the cookie: otherDevice("create", "6", "7") posts
        // favorites/6/create, then favorites/7/create.
        String cookie = web("user/login", "username=" + user + "&password=p", null);
        for (String id : documentIds) {
            web("favorites/" + id + "/" + change, "", cookie);
        }
    }

    /** Logs in as LoginDialog does; the change of state starts a sync, which is waited for. */
    private void login() throws Exception {
        // No loading screen is shown, and the callback records the login as the login dialog
        // would.
        ClientAPI.getUserService().login(main, user, "p", ScreenLocker.LoadingType.NONE, null, new ServiceCallback<LoginUser>() {
            @Override
            public void onResponse(LoginUser loginUser, Meta meta) {
                App.onLogin(loginUser, user, "p", App.getSelf());
            }
        });
        // Login is awaited before the sync flag. Waiting on notSyncing alone could pass before
        // onLogin had started any sync.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return App.isLoggedIn();
            }
        });
        waitUntil(notSyncing());
    }

    private Document fetch(String id) throws Exception {
        // One-element arrays carry the callback's result out of the anonymous class, which can
        // only capture final locals.
        final Document[] doc = new Document[1];
        final boolean[] done = new boolean[1];
        ClientAPI.getDocumentsService().getDocument(main, id, ScreenLocker.LoadingType.NONE, null, new ServiceCallback<Document>(main) {
            @Override
            public void onResponse(Document document, Meta meta) {
                doc[0] = document;
                done[0] = true;
            }
        });
        await(done);
        return doc[0];
    }

    /** Saves a document's newest publication as the star does (ADD logged). */
    private void save(String id) throws Exception {
        final boolean[] done = new boolean[1];
        // The id goes to getDocument as it stands, so a query such as "2?publication=2-1" picks an
        // older publication.
        ClientAPI.getFavoritesService().makeFavorite(main, fetch(id), new ServiceCallback<SimpleFavoriteDocument>() {
            @Override
            public void onResponse(SimpleFavoriteDocument favorite, Meta meta) {
                done[0] = true;
            }
        });
        await(done);
    }

    private ListView favouritesList() {
        // The tab is taken from the pager adapter; getView is null until the fragment's view
        // exists.
        FavoriteFragment tab = (FavoriteFragment) main.getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.FAVORITES);
        return (ListView) tab.getView().findViewById(R.id.favourites_list);
    }

    /** Whether the Favourites tab shows one row for each of the documents (ids in sorted order). */
    private Callable<Boolean> listed(final String... documentIds) {
        return new Callable<Boolean>() {
            public Boolean call() {
                ListView list = favouritesList();
                List<String> shown = new ArrayList<>();
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    shown.add(((SimpleFavoriteDocument) list.getAdapter().getItem(i)).getDocumentId());
                }
                // Sorting ignores on-screen order, so ids must be passed already sorted, as in
                // listed("2", "5"); an empty call means an empty list.
                Collections.sort(shown);
                return shown.equals(Arrays.asList(documentIds));
            }
        };
    }

    private void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is always reported available; connected follows on, as does the CONNECTED or
        // DISCONNECTED state.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    private static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> serverFavorites() throws Exception {
        final List<String> ids = new ArrayList<>();
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "favorites/").openConnection();
        c.setRequestProperty("Cookie", web("user/login", "username=" + user + "&password=p", null));
        // The \A delimiter makes the whole body one token.
        String body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // Only word characters are taken after "documentId":", which covers the numeric ids used
        // here.
        Matcher m = Pattern.compile("\"documentId\":\"(\\w+)").matcher(body);
        while (m.find()) {
            ids.add(m.group(1));
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void starSavesFileAndRowsAndListsIt() throws Exception {
        login();
        Document doc = fetch("3");
        Intent intent = new Intent(main, DocumentActivity.class);
        // Opened as BoughtServicesActivity opens documents: without FAVOURITE_PUBLICATION_IDS.
        intent.putExtra("doc_uid", DocumentCache.put("t3", doc));
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Item 1024 is chosen and its confirmation answered; once the favourite is saved the item
        // is gone from the menu.
        activity.onOptionsItemSelected(menu.findItem(1024));
        clickYes();
        // The download-started toast comes first; the success toast replaces it after the list
        // shows document 3.
        assertEquals(activity.getString(R.string.document_download_started), ShadowToast.getTextOfLatestToast());
        waitUntil(listed("3"));

        FavoriteDocumentEntity row = DBInstance.get().getFavorite("3", "3-1");
        assertTrue(new File(row.getFilename().substring("file://".length())).exists());
        assertEquals("ADD", DBInstance.get().getFavoriteActions().get(0).getAction());
        assertEquals(activity.getString(R.string.document_successfully_added_to_favorites), ShadowToast.getTextOfLatestToast());
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(1024));
        // The activity's intent now lists the saved publication, though it was opened without
        // FAVOURITE_PUBLICATION_IDS.
        assertTrue(((List<?>) activity.getIntent().getSerializableExtra("FAVOURITE_PUBLICATION_IDS")).contains("3-1"));
    }

    /** Taps a row of the Favourites tab and answers the intent of the screen it starts. */
    private Intent open(int position) throws Exception {
        // Nothing waits on a dialog here; the row click is expected to start a screen, whose
        // intent is then taken from the queue.
        shadowOf(favouritesList()).performItemClick(position);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void listsNewestFirstAndOpensOnlineOrFromFile() throws Exception {
        TextView empty = (TextView) favouritesList().getEmptyView().findViewById(R.id.empty_list_text_view);
        // The empty-list text changes from the logged-out message to the no-favourites one once
        // the user logs in.
        assertEquals(main.getString(R.string.logged_out_no_favourites_info), empty.getText().toString());
        login();
        assertEquals(main.getString(R.string.no_favourites_info), empty.getText().toString());
        save("2");
        save("5");
        App.notifyFavoriteListeners();
        waitUntil(listed("2", "5"));
        // Newest first: document 5, saved after 2, sits at position 0, so row 1 is document 2.
        assertEquals("5", ((SimpleFavoriteDocument) favouritesList().getAdapter().getItem(0)).getDocumentId());

        wifi(true);
        Intent online = open(1);
        // With Wi-Fi on, the row opens online, with no file_path and the document in the cache.
        assertNull(online.getStringExtra("file_path"));
        assertEquals("2", DocumentCache.get(online.getStringExtra("doc_uid")).getId());
        // Document 2's newest publication is 2-2, which save stored.
        String file = DBInstance.get().getFavorite("2", "2-2").getFilename();
        String api = System.getProperty("ldms.api.url");
        // With the API pointed at an unreachable port, the row falls back to the saved file even
        // on Wi-Fi; the finally block restores the URL for the later opens.
        System.setProperty("ldms.api.url", "http://127.0.0.1:1/api/");
        try {
            assertEquals(file, open(1).getStringExtra("file_path"));
        } finally {
            System.setProperty("ldms.api.url", api);
        }

        wifi(false);
        Intent local = open(1);
        // With Wi-Fi off, the row opens the saved file.
        assertEquals(file, local.getStringExtra("file_path"));
        final DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, local).setup().get();
        assertEquals(file, shadowOf((WebView) ((FrameLayout) activity.findViewById(R.id.web_view_container)).getChildAt(0)).getLastLoadedUrl());
        // A screen opened from a file still answers the contents (TREE) item, by putting
        // "structure" into its intent.
        activity.onDetailMenuItemClick(DocumentMenuItemType.TREE, 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getIntent().getSerializableExtra("structure") != null;
            }
        });
    }

    @Test
    public void longPressRemovesRowFileAndRows() throws Exception {
        // a favourite added before any list was loaded, a view made again that keeps one
        // registration, and a change while the view is gone
        FavoriteFragment tab = (FavoriteFragment) main.getViewPagerAdapter().getRegisteredFragment(ViewPagerStatefulAdapter.FAVORITES);
        // A favourite arriving before any list has loaded leaves the tab empty.
        tab.onAddFavorite(new SimpleFavoriteDocument());
        assertTrue(listed().call());
        int listeners = App.USER_STATE_LISTENERS.size();
        main.getFragmentManager().beginTransaction().detach(tab).commitNow();
        App.notifyUserStateListeners();
        main.getFragmentManager().beginTransaction().attach(tab).commitNow();
        // Detaching and attaching the tab around a user-state change leaves the listener count
        // unchanged.
        assertEquals(listeners, App.USER_STATE_LISTENERS.size());

        login();
        // An older publication of document 2 is saved before the newest, so one row stands for two
        // files.
        save("2?publication=2-1"); // an older publication of the same document
        save("2");
        App.notifyFavoriteListeners();
        waitUntil(listed("2"));
        File older = file("2", "2-1");
        File file = file("2", "2-2");
        assertTrue(file.exists());
        // Removing the row takes away the newest publication's file; the row then stands for 2-1.
        removeFirstRow();
        // the document keeps its row, now for the publication left
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((SimpleFavoriteDocument) favouritesList().getAdapter().getItem(0)).getPublicationId().equals("2-1");
            }
        });
        assertFalse(file.exists());
        assertTrue(older.exists() && DBInstance.get().isFavoriteDocument("2", "2-1"));
        removeFirstRow();
        waitUntil(listed());
        assertFalse(older.exists());
        // After both removals there are no files or rows left.
        assertTrue(DBInstance.get().loadFavorites().isEmpty());
        List<FavoriteDocumentActionEntity> actions = DBInstance.get().getFavoriteActions();
        // After two adds and two removes, the log holds a single REMOVE for document 2.
        assertEquals(1, actions.size());
        assertEquals("REMOVE", actions.get(0).getAction());
    }

    private static File file(String documentId, String publicationId) {
        // Throws if no row exists for the pair, so it is called while the favourite is still
        // saved.
        return new File(DBInstance.get().getFavorite(documentId, publicationId).getFilename().substring("file://".length()));
    }

    private void removeFirstRow() {
        // A long press opens the row menu, whose first item must be the remove action, followed by
        // a confirmation.
        favouritesList().getChildAt(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(main.getString(R.string.remove_from_favorites), ((MenuItem) menu.getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        clickYes();
    }

    @Test
    public void loginAndTimerMergeWithTheServer() throws Exception {
        // Another device adds 6 before login, and the login sync brings it into the list.
        otherDevice("create", "6");
        login();
        waitUntil(listed("6"));
        save("3");
        final boolean[] removed = new boolean[1];
        SimpleFavoriteDocument six = (SimpleFavoriteDocument) favouritesList().getAdapter().getItem(0);
        // Deleting 6 here and adding 5 on the other device leaves changes for the next sync to
        // merge.
        ClientAPI.getFavoritesService().deleteFromFavorite(main, six, new ServiceCallback<Void>() {
            @Override
            public void onResponse(Void result, Meta meta) {
                removed[0] = true;
            }
        });
        await(removed);
        otherDevice("create", "5");
        // What the timer's task runs, on a thread of its own.
        Thread timer = new Thread(new Runnable() {
            public void run() {
                DataLoadingService.syncFavorites();
            }
        });
        timer.start();
        timer.join();
        waitUntil(listed("3", "5"));
        assertEquals(Arrays.asList("3", "5"), serverFavorites());
        // Server and device both end with 3 and 5, and the action log is emptied.
        assertTrue(DBInstance.get().getFavoriteActions().isEmpty());
    }

    @Test
    public void mergePushesAddsAndNewerRemovesAndDropsOlderRemoves() throws Exception {
        otherDevice("create", "2");
        login();
        save("3");
        // Taken before the other device's changes, so before + 60000 falls after the server's last
        // check and before - 60000 before it.
        long before = System.currentTimeMillis();
        otherDevice("create", "6", "7");
        otherDevice("delete", "2");
        // Removals made here while offline, after and before the server's lastChecked.
        DBInstance.get().recordFavoriteAction(action("6", before + 60000));
        // Document 7's removal is older, so it is dropped and 7 comes back from the server.
        DBInstance.get().recordFavoriteAction(action("7", before - 60000));
        // changed[0] marks the callback as done, and changed[1] holds whether local favourites
        // changed.
        final boolean[] changed = new boolean[2];
        ClientAPI.getFavoritesService().syncFavoriteDocuments(main, new ServiceCallback<Boolean>() {
            @Override
            public void onResponse(Boolean localChanged, Meta meta) {
                changed[1] = localChanged;
                changed[0] = true;
            }
        });
        await(changed);
        assertTrue(changed[1]);
        assertEquals(Arrays.asList("3", "7"), serverFavorites());
        assertTrue(DBInstance.get().isFavoriteDocument("7", "7-1"));
        assertNull(DBInstance.get().getFavorite("6", "6-1"));
        // Document 2, deleted by the other device, is removed locally too.
        assertNull(DBInstance.get().getFavorite("2", "2-2"));
        assertTrue(DBInstance.get().getFavoriteActions().isEmpty());
    }

    private static FavoriteDocumentActionEntity action(String documentId, long time) {
        // Builds an offline REMOVE for a publication derived from the id, so "6" gives "6-1", at
        // the given time.
        FavoriteDocumentActionEntity action = new FavoriteDocumentActionEntity();
        action.setDocumentId(documentId);
        action.setPublicationId(documentId + "-1");
        action.setAction(FavoriteDocumentActionEntity.REMOVE);
        action.setActionTime(time);
        return action;
    }
}
