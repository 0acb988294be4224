/*
 * Defines the drawer entries, each pairing a title string resource, a plain subtitle and an icon
 * drawable, and builds the ordered lists the drawer shows. getCityMenus chooses the paid or the
 * free list. The free list opens with Go Premium, while the paid list drops it and adds Explore
 * More before Quick break.
 */
package com.drarenor.transitworld.main;

import com.drarenor.transitworld.parisp.R;

import java.util.ArrayList;

public enum DrawerMenuItem {
	MENU_GO_PREMIUM(R.string.go_premium, "No Ads", R.drawable.anasolute_premium), MENU_STATIONS(R.string.transit_stations, "Search and view stops", R.drawable.map_station_marker), MENU_DEPARTURES(R.string.title_activity_departures_list, "Departure lines", R.drawable.train_icon), MENU_TRANSIT_MAPS(R.string.transit_maps, "Transit maps around the world", R.drawable.download_map_icon), MENU_TARIFF(R.string.tariff_info, "Know how much to pay", R.drawable.tariff), MENU_CLEAR_HISTORY(R.string.clear_history, "Clear History", R.drawable.delete_history), MENU_FEEDBACK(R.string.feedback, "We're listening!", R.drawable.feedback_icon), MENU_EXPLORE_MORE(R.string.explore, "More from developer", R.drawable.store_icon), MENU_PRIVACY(R.string.privacy, "Privacy policy", R.drawable.ic_privacy), MENU_RATE_US(R.string.rate_us, "Rate us on store!", R.drawable.rate_us_icon), MENU_BREAK(R.string.timepass, "Quick break", R.drawable.timepass), MENU_ABOUT(R.string.about, "Get to know about us", R.drawable.about_icon);
	/**
	 * The fields are package-private, and DrawerAdapter reads mTitle and mIcon directly.
	 */
	int mIcon;
	String mSubtitle = "";
	int mTitle;

	private DrawerMenuItem(int title, String subtitle, int icon) {
		this.mTitle = title;
		this.mSubtitle = subtitle;
		this.mIcon = icon;
	}

	/**
	 * Returns a new list on every call, so a caller may change it without affecting other callers.
	 */
	public static ArrayList<DrawerMenuItem> getCityMenus(boolean paid) {
		return paid ? getProCityMenus() : getFreeCityMenus();
	}

	private static ArrayList<DrawerMenuItem> getFreeCityMenus() {
		ArrayList<DrawerMenuItem> items = new ArrayList<DrawerMenuItem>();
		items.add(MENU_GO_PREMIUM);
		items.add(MENU_STATIONS);
		items.add(MENU_DEPARTURES);
		items.add(MENU_TRANSIT_MAPS);
		items.add(MENU_TARIFF);
		items.add(MENU_CLEAR_HISTORY);
		items.add(MENU_BREAK);
		items.add(MENU_ABOUT);
		return items;
	}

	private static ArrayList<DrawerMenuItem> getProCityMenus() {
		ArrayList<DrawerMenuItem> items = new ArrayList<DrawerMenuItem>();
		items.add(MENU_STATIONS);
		items.add(MENU_DEPARTURES);
		items.add(MENU_TRANSIT_MAPS);
		items.add(MENU_TARIFF);
		items.add(MENU_CLEAR_HISTORY);
		items.add(MENU_EXPLORE_MORE);
		items.add(MENU_BREAK);
		items.add(MENU_ABOUT);
		return items;
	}

	private static ArrayList<DrawerMenuItem> getWorldMenus() {
		ArrayList<DrawerMenuItem> items = new ArrayList<DrawerMenuItem>();
		items.add(MENU_TRANSIT_MAPS);
		items.add(MENU_CLEAR_HISTORY);
		return items;
	}
}
