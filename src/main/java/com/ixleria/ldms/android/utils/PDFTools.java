/*
 * Downloads a file from a URL into the public Downloads folder through the system download
 * manager, listed in the downloads UI and notifying on completion. Headers come from
 * HTTPHeadersManager plus a session cookie. A receiver registered per call inspects each
 * completion broadcast it gets. Unlike HelperDocumentDownloader, it keeps no static state and does
 * not compare the broadcast's id with the one enqueue returns.
 */
package com.ixleria.ldms.android.utils;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.service.common.HTTPHeadersManager;

import java.util.Map;

public class PDFTools {

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void download(Context context, String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        setRequestHeaders(context, request);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setTitle(fileName);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        String description = context.getResources().getString(R.string.wait_for_download);
        request.setDescription(description);
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        BroadcastReceiver onComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The id comes from the broadcast itself, so the query looks up whichever download
                // just finished; -1 is used when the extra is missing.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Log.i("DOWNLOAD", "downloadId: " + downloadId);

                Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // The receiver unregisters itself on success or failure; any other status
                    // found in the row leaves it registered for a later broadcast.
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        context.unregisterReceiver(this);
                    }

                    if (c.getInt(columnIndex) == DownloadManager.STATUS_FAILED) {
                        String failedReason = c
                                .getString(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                        Log.i("FAIL", "Reason: " + failedReason);
                        context.unregisterReceiver(this);
                    }
                } else {
                    // No row: the download was removed, so no other broadcast will come for it.
                    context.unregisterReceiver(this);
                }
                c.close();
            }
        };

        // Registering before enqueue means a completion broadcast that arrives quickly is still
        // received.
        context.registerReceiver(onComplete, new IntentFilter(
                android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        downloadManager.enqueue(request);

    }

    private static void setRequestHeaders(Context context, DownloadManager.Request request) {
        for (Map.Entry<String, String> entry : HTTPHeadersManager.getRequestPdfHeaders(context).entrySet()) {
            request.addRequestHeader(entry.getKey(), entry.getValue());
        }
        // The cookie is added even without a logged-in user, using whatever App.SESSION_NAME and
        // App.SESSION_ID hold.
        String cookieValue = App.SESSION_NAME + "=" + App.SESSION_ID;
        request.addRequestHeader("Cookie", cookieValue);
    }
}
