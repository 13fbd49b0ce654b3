/*
 * Hands an enclosure link to the system download manager, saving it under the public Downloads
 * folder as the enclosure's name, with a notification that stays after completion. Each call
 * registers its own completion receiver, which matches broadcasts against the static downloadID.
 * That id is shared by all calls and set only after enqueue returns, so every receiver compares
 * against the latest download. The manager is fetched from the first caller's context and kept in
 * a static field.
 */
package com.ixleria.ldms.android.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.api.model.document.Enclosure;

public class HelperDocumentDownloader {

    /**
     * Reset to 0 at the start of each call, then replaced by the id enqueue returns.
     */
    private static long downloadID;
    private static DownloadManager downloadManager;

    public static void downloadFile(final Enclosure enclosure, final Context context) {
        downloadID = 0;
        if (downloadManager == null) {
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(enclosure.getHref()));

        // The session cookie is sent only when a user is logged in; logged-out downloads go
        // without it.
        if (App.USER != null) {
            request.addRequestHeader("Cookie", App.SESSION_NAME + "=" + App.SESSION_ID);
        }
        request.addRequestHeader("User-agent", "Android");
        request.addRequestHeader("Accept", "*/*");
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        request.setTitle(enclosure.getDescription());
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, enclosure.getName());
        request.setDescription(enclosure.getDescription());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);


        // Registered before enqueue so that a fast completion broadcast is not missed. The
        // receiver unregisters itself on success or failure; a failure also logs the numeric
        // reason.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 0 is the value used when the broadcast lacks the id extra.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (id == downloadID) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor cursor = downloadManager.query(query);
                    if (cursor.moveToFirst()) {
                        int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                        // The status is read twice from the same row; successful and failed are
                        // exclusive, so at most one branch unregisters.
                        if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(statusColumn)) {
                            context.unregisterReceiver(this);
                        }

                        if (cursor.getInt(statusColumn) == DownloadManager.STATUS_FAILED) {
                            String failedReason = "Reason: " + cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                            Log.i("handleData()", failedReason);
                            context.unregisterReceiver(this);
                        }
                    }
                    cursor.close();
                }
            }
        }, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));


        downloadID = downloadManager.enqueue(request);
    }
}
