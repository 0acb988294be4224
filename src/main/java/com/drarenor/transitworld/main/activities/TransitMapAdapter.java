/*
 * Binds each TransitMapInfo to a list row, wiring the row's tap to MapItemClickListener and its
 * long press to deleting the downloaded file. Whether a row shows a thumbnail or a category icon
 * follows mapInfo.enabled. Completed downloads set that flag and deletion clears it. The shared
 * downloadManager, the context and the static baseUrl are read by the click and download
 * listeners, so an adapter must be constructed before any row is tapped. The filter swaps the
 * shown list and redraws.
 */
package com.drarenor.transitworld.main.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.safedk.android.utils.Logger;
import com.squareup.picasso.Picasso;
import com.drarenor.transitworld.parisp.R;
import com.drarenor.transitworld.widgets.TransitMapViewerActivity;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;

import transit.mapinfo.TransitMapInfo;

/**
 * Lists transit maps and downloads or opens them on tap. maps is the list currently shown.
 * allMaps keeps the list the filter searches, so each query runs against it rather than
 * against the previous result.
 */
class TransitMapAdapter extends BaseAdapter implements Filterable {
    
    /**
     * Download URLs are built as baseUrl + fileName + rawSuffix. The same string is reported to
     * EventTracker, so every place that builds it must build it the same way.
     */
    static String baseUrl;
    /**
     * Appended after the file name to every download URL and tracked URL.
     */
    static String rawSuffix = "?raw=true";
    /**
     * One manager shared by every row's download request.
     */
    ThinDownloadManager downloadManager = new ThinDownloadManager(5);
    Context context;
    private ArrayList<TransitMapInfo> maps;
    private ArrayList<TransitMapInfo> allMaps;
    
    @Override
    public int getCount() {
        return maps.size();
    }
    
    @Override
    public Object getItem(int position) {
        return maps.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    @Override
    public View getView(final int index, View view, ViewGroup parent) {
        
        // Rows are bound from the currently shown list, so after filtering the index refers to the
        // filtered list.
        final TransitMapInfo mapInfo = maps.get(index);
        
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transit_map_list_item, parent, false);
        }
        
        final ImageView thumbnail = view.findViewById(R.id.map_thumbnail);
        final ImageView icon = view.findViewById(R.id.map_icon);
        final ProgressBar progressBar = view.findViewById(R.id.progress);
        // The bar is tagged with the map whose download it shows. A row recycled for another map
        // hides it, and MapDownloadListener then leaves the row's views alone.
        if (progressBar.getTag() != mapInfo) {
            progressBar.setVisibility(View.GONE);
            progressBar.setTag(mapInfo);
        }
        // Example: index 0 gives 10000 and index 2 gives 30000. The value depends on the row
        // position, not on the map.
        final int uniqueDownloadId = 10000 * (index + 1);
        
        final TextView tvName = view.findViewById(R.id.title);
        final TextView tvCategory = view.findViewById(R.id.subTitle);
        final TextView tvRoute = view.findViewById(R.id.routeInfo);
        
        tvName.setText(mapInfo.displayName);
        tvCategory.setText(mapInfo.category);
        tvRoute.setText(mapInfo.route);

        // A downloaded map shows its own file as a cropped thumbnail. Otherwise the row shows the
        // category icon.
        if (mapInfo.enabled) {
            thumbnail.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
            Picasso.with(context)
                  .load(new File(context.getExternalFilesDir("") + "/" + mapInfo.fileName))
                  .resizeDimen(R.dimen.thumbnail_width, R.dimen.thumbnail_height)
                  .centerCrop()
                  .into(thumbnail);
        } else {
            thumbnail.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            // An empty category skips the icon lookup and clears the icon a recycled row may show.
            if (!mapInfo.category.isEmpty())
                icon.setBackgroundResource(TransitMapInfo.iconForCategory(mapInfo.category));
            else
                icon.setBackgroundResource(0);
        }
    
        // Both listeners are replaced on every bind, so a recycled row acts on the map it now
        // shows.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                File mapFile = new File(context.getExternalFilesDir("") + "/" + mapInfo.fileName);
                // The map flips back to not downloaded only when a regular file exists and its
                // deletion succeeds. Otherwise nothing changes and no toast appears.
                if (mapFile.isFile()) {
                    if (mapFile.delete()) {
                        mapInfo.enabled = false;
                        notifyDataSetChanged();
                        Toast.makeText(context, "Deleted", Toast.LENGTH_SHORT).show();
                    }
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
        
        view.setOnClickListener(new MapItemClickListener(this, mapInfo, progressBar, uniqueDownloadId, thumbnail, icon));
        
        return view;
    }
    
    // constructor
    TransitMapAdapter(Context context, ArrayList<TransitMapInfo> maps) {
        this.context = context;
        // The static URL prefix is overwritten from the string resource each time an adapter is
        // constructed.
        baseUrl = context.getString(R.string.maps_base_url);
        this.maps = maps;
        // Both fields start as the same list; filtering later replaces only maps.
        this.allMaps = maps;
    }
    
    protected boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network the lookup returns null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
    
    // open map in viewer
    final void openMap(TransitMapInfo mapInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("displayName", mapInfo.displayName);
        bundle.putString("agencyUrl", mapInfo.agencyUrl);
        bundle.putString("fileName", mapInfo.fileName);
        // Tells the viewer the file is in the app's external files directory rather than in
        // assets; the viewer finds it by fileName.
        bundle.putBoolean("isFromAssets", false);
        Intent intent = new Intent(context, TransitMapViewerActivity.class);
        intent.putExtras(bundle);
        startActivityLogged(context, intent);
    }

    // logs the call before starting the activity; a null intent is ignored
    public static void startActivityLogged(Context context, Intent intent) {
        // The log line is written before the null check, so a null intent is still logged.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<TransitMapInfo> newMapList = new ArrayList<>();

                // Falls back to a copy of the shown list when there is no full list to search.
                if (allMaps == null) {
                    allMaps = new ArrayList<>(maps);
                }

                if (constraint != null && constraint.length() != 0) {
                    String filterPattern = constraint.toString().toLowerCase();
                    for (int i = 0; i<allMaps.size(); i++) {
                        String searchString = allMaps.get(i).displayName + allMaps.get(i).category;
                        // Example: displayName "Metro A" with category "Rail" becomes
                        // "metroarail". The query "Tro A" becomes "troa" and matches it. Only
                        // plain spaces are removed.
                        searchString = searchString.toLowerCase().replaceAll(" ","");
                        if (searchString.contains(filterPattern.replaceAll(" ", ""))) {
                            newMapList.add(allMaps.get(i));
                        }
                    }
                    results.count = newMapList.size();
                    results.values = newMapList;
                } else {
                    results.count = allMaps.size();
                    // An empty or null query restores the full list object itself, not a copy.
                    results.values = allMaps;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swapping maps changes what getCount and getItem return, and the redraw rebinds
                // every visible row from the new list.
                maps = (ArrayList<TransitMapInfo>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
