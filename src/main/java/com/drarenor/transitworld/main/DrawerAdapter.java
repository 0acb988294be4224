/*
 * Fills the navigation drawer's list with DrawerMenuItem rows, each showing the item's title
 * string and icon in the drawer_item layout. A row reuses a recycled view when one is given and
 * inflates a new one otherwise.
 */
package com.drarenor.transitworld.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarenor.transitworld.parisp.R;

import java.util.ArrayList;

class DrawerAdapter extends BaseAdapter {
	Context	context;
	ArrayList<DrawerMenuItem> items = new ArrayList<DrawerMenuItem>();

	public DrawerAdapter(Context context, ArrayList<DrawerMenuItem> items) {
		super();
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The row is inflated without a parent, so the layout params of the layout's root are
			// not applied.
			view = inflater.inflate(R.layout.drawer_item, null);
		}
		TextView titleTextView = view.findViewById(R.id.title);
		ImageView imageView = view.findViewById(R.id.icon);
		// mTitle is a string resource id and mIcon is a drawable id, both set by the enum
		// constant.
		titleTextView.setText(items.get(position).mTitle);
		imageView.setImageResource(items.get(position).mIcon);
		return view;
	}
}
