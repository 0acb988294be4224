/*
 * Adapter for a list of transit maps. Each row shows a MapEntry's title and subtitle, plus a
 * thumbnail that Picasso loads from the app's assets folder.
 */
package com.drarenor.transitworld.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarenor.transitworld.parisp.R;

import java.util.ArrayList;

import transit.mapinfo.MapEntry;

class MapListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<MapEntry> maps;

	/**
	 * Keeps the caller's list by reference, so later changes to it appear after
	 * notifyDataSetChanged.
	 */
	MapListAdapter(Context context, ArrayList<MapEntry> maps) {
		this.context = context;
		this.maps = maps;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MapEntry mapEntry = maps.get(position);
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transit_activity_map_list_item, parent, false);
		}
		ImageView imageView = view.findViewById(R.id.map_thumbnail);
		((TextView) view.findViewById(R.id.title)).setText(mapEntry.title);
		((TextView) view.findViewById(R.id.subTitle)).setText(mapEntry.subtitle);
		// imagePath is relative to the assets folder. The tariff drawable shows while the image
		// loads, and the image is then scaled to the preview dimensions and center-cropped.
		Picasso.with(context).load("file:///android_asset/" + mapEntry.imagePath).placeholder(R.drawable.tariff).resizeDimen(R.dimen.preview_width, R.dimen.preview_height).centerCrop().into(imageView);
		return view;
	}

	public int getCount() {
		return maps.size();
	}

	public Object getItem(int position) {
		return maps.get(position);
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}
}
