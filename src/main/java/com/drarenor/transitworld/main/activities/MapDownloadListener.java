/*
 * Relays one map download's status callbacks from the download library to the list row that
 * started it. Each callback reads the map, adapter and row views from the MapItemClickListener
 * passed in. Row views change only while the progress bar's tag is still that same map object.
 * Tracking, the enabled flag, the failure dialog and opening the map happen whether or not the row
 * was recycled.
 */
package com.drarenor.transitworld.main.activities;

import android.view.View;

import com.squareup.picasso.Picasso;
import com.drarenor.transitworld.main.EventTracker;
import com.drarenor.transitworld.parisp.R;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;

import java.io.File;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Reacts to one row's download and updates the views captured by that row's click listener, as
 * long as the row still shows this map (getView tags its progress bar with the map).
 */
class MapDownloadListener implements DownloadStatusListenerV1 {
    @Override
    public void onDownloadComplete(DownloadRequest downloadRequest) {
        // Reports the same URL string MapItemClickListener downloaded from, built from baseUrl,
        // fileName and rawSuffix.
        EventTracker.trackComplete(listener.mapInfo.displayName,
              TransitMapAdapter.baseUrl + listener.mapInfo.fileName + TransitMapAdapter.rawSuffix);
        if (listener.progressBar.getTag() == listener.mapInfo) {
            listener.thumbnail.setVisibility(View.VISIBLE);
            listener.icon.setVisibility(View.GONE);
            // Loads the thumbnail from the file just written. This path must match destinationUri
            // in MapItemClickListener and the path getView loads from.
            Picasso.with(listener.adapter.context)
                  .load(new File(listener.adapter.context.getExternalFilesDir("") + "/" + listener.mapInfo.fileName))
                  .resizeDimen(R.dimen.thumbnail_width, R.dimen.thumbnail_height)
                  .centerCrop()
                  .into(listener.thumbnail);
            listener.progressBar.setVisibility(View.GONE);
        }
        // Set outside the tag check so that a later getView of this map shows it as downloaded and
        // a tap opens it directly, even if its row was recycled meanwhile.
        listener.mapInfo.enabled = true;
        listener.adapter.openMap(listener.mapInfo);
    }

    @Override
    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
        // Restores the not-downloaded look (icon shown, bar and thumbnail hidden) only on a row
        // still bound to this map; the warning dialog below appears regardless.
        if (listener.progressBar.getTag() == listener.mapInfo) {
            listener.progressBar.setVisibility(View.GONE);
            listener.thumbnail.setVisibility(View.GONE);
            listener.icon.setVisibility(View.VISIBLE);
        }
        (new SweetAlertDialog(listener.adapter.context, SweetAlertDialog.WARNING_TYPE)
              .setTitleText(listener.adapter.context.getString(R.string.map_download_failed))
              .setContentText(listener.adapter.context.getString(R.string.map_download_failed_message))
              .setConfirmText(listener.adapter.context.getString(R.string.ok))
              .setConfirmClickListener(  dialog -> {}))
              .show();
        EventTracker.trackFailure(
              listener.mapInfo.displayName,
              TransitMapAdapter.baseUrl + listener.mapInfo.fileName + TransitMapAdapter.rawSuffix,
              errorMessage
        );
    }

    @Override
    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
        // Updates for a row that now shows another map are dropped, so a recycled bar never shows
        // someone else's progress.
        if (listener.progressBar.getTag() == listener.mapInfo)
            listener.progressBar.setProgress(progress);
    }
    
    /**
     * Supplies the map, the adapter and the row views that were captured when the row was bound.
     */
    final MapItemClickListener listener;
    
    MapDownloadListener(MapItemClickListener listener) {
        this.listener = listener;
    }
}
