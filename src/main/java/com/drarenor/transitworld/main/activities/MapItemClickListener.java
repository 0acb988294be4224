/*
 * Handles a tap on one map row. A map already marked enabled is opened at once. Otherwise the tap
 * is tracked and the row's progress bar is shown. Then either a no-internet dialog appears, or a
 * download is queued on the adapter's shared download manager with a MapDownloadListener that
 * reads this object's fields. The fields are final and set by getView, so the listener works on
 * the row views and map as they were when the row was bound.
 */
package com.drarenor.transitworld.main.activities;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.drarenor.transitworld.main.EventTracker;
import com.drarenor.transitworld.parisp.R;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;

import cn.pedant.SweetAlert.SweetAlertDialog;
import transit.mapinfo.TransitMapInfo;

class MapItemClickListener implements View.OnClickListener {

    final ProgressBar progressBar;
    final ImageView thumbnail;
    final ImageView icon;
    final TransitMapAdapter adapter;
    /**
     * Passed on as the request's download context; getView derives it from the row index.
     */
    final int itemId;
    final TransitMapInfo mapInfo;

    MapItemClickListener(TransitMapAdapter adapter, TransitMapInfo mapInfo,
                         ProgressBar progressBar, int uniqueDownloadId, ImageView thumbnail, ImageView icon) {
        this.adapter = adapter;
        this.mapInfo = mapInfo;
        this.progressBar = progressBar;
        this.itemId = uniqueDownloadId;
        this.thumbnail = thumbnail;
        this.icon = icon;
    }

    @Override
    public void onClick(View view) {
        // initiate map download, show progress, open map on completion
        if (!mapInfo.enabled) {
            // download map if there's internet, update progress bar
            try {
                // Any exception from tracking is swallowed, so a tracking error cannot stop the
                // download from being queued.
                EventTracker.trackStart(mapInfo.displayName,
                      TransitMapAdapter.baseUrl + mapInfo.fileName + TransitMapAdapter.rawSuffix);
            } catch (Exception e) {}
            // Shown before the network check and hidden again at once when there is no network.
            progressBar.setVisibility(View.VISIBLE);
            if (!adapter.isNetworkAvailable()) {
                Dialog dialog = new SweetAlertDialog(adapter.context, SweetAlertDialog.WARNING_TYPE)
                      .setTitleText(adapter.context.getString(R.string.internet_required_title))
                      .setContentText(adapter.context.getString(R.string.internet_required_message))
                      .setConfirmText(adapter.context.getString(R.string.ok))
                      .setConfirmClickListener(confirmDialog -> {})
                      .setCancelText(adapter.context.getString(R.string.cancel))
                      .setCancelClickListener(cancelDialog -> {});
                progressBar.setVisibility(View.GONE);
                dialog.show();
            } else {
                Uri downloadUri =
                      Uri.parse(TransitMapAdapter.baseUrl + mapInfo.fileName + TransitMapAdapter.rawSuffix);
                // Same file path that getView and MapDownloadListener load the thumbnail from and
                // that the adapter's long-press handler deletes.
                Uri destinationUri = Uri.parse(adapter.context.getExternalFilesDir("") + "/" + mapInfo.fileName);
                DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                      .addCustomHeader("Auth-Token", "YourTokenApiKey")
                      .setRetryPolicy(new DefaultRetryPolicy())
                      .setDestinationURI(destinationUri)
                      .setPriority(DownloadRequest.Priority.HIGH)
                      .setDownloadContext(itemId)
                      .setStatusListener(new MapDownloadListener(this));
                // Stores the id the manager returns for this request on the map.
                mapInfo.downloadId = adapter.downloadManager.add(downloadRequest);
            }
        } else {
            // Switches the row to the downloaded look before opening, in case it still shows the
            // category icon.
            thumbnail.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
            adapter.openMap(mapInfo);
        }
    }
}
