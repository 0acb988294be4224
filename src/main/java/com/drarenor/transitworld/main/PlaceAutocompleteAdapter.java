/*
 * Supplies place suggestions to an autocomplete view from a remote places service through Volley,
 * rather than by filtering a local list. The Filter calls fetchPlaces, which only queues a request
 * and returns, and the Filter itself publishes nothing. When a response arrives, its listener
 * replaces results and calls notifyDataSetChanged. getCount, getItem and getView all read that
 * results list.
 */
package com.drarenor.transitworld.main;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.drarenor.transitworld.parisp.R;

import java.util.List;

import org.json.JSONObject;
import places.PlaceSuggestion;
import places.PlacesResponse;

public class PlaceAutocompleteAdapter extends ArrayAdapter<PlaceSuggestion> {
	/**
	 * This location is sent with every query and signed into its key; it is fixed at construction.
	 */
	private LatLng location;
	private String placeUrl;
	private RequestQueue requestQueue;
	/**
	 * Null until the first response arrives; each later response replaces the whole list.
	 */
	private List<PlaceSuggestion> results;

	public PlaceAutocompleteAdapter(Context context, int resource, LatLng location, RequestQueue requestQueue) {
		super(context, resource);
		placeUrl = context.getString(R.string.aws_place_url);
		this.location = location;
		this.requestQueue = requestQueue;
	}

	// Sends the query; the results arrive asynchronously in the listener
	private List<PlaceSuggestion> fetchPlaces(CharSequence constraint) {
		Log.i("DrarenorPlaceAutocomplete", "Starting autocomplete query for: " + constraint);
		Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.GET, AppPrefs.buildPlacesUrl(placeUrl, constraint, location), null, new Response.Listener<JSONObject>() {
			public void onResponse(JSONObject response) {
				AppPrefs.logResponse("getPlaces", response.toString());
				// The JSON body is parsed by Gson into PlacesResponse. The ArrayAdapter's own
				// storage stays unused, because getCount and getItem read this field instead.
				results = new Gson().fromJson(response.toString(), PlacesResponse.class).getPlaces();
				notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				AppPrefs.logResponse("getPlaces", "Failed to get result from server: " + error);
				// On failure the previous results stay in place; the view is only told that the
				// data is invalid.
				notifyDataSetInvalidated();
			}
		});
		// A 5-second timeout with no retries.
		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0f));
		// An older query still in flight is cancelled, so its answer cannot replace this one's
		jsonObjReq.setTag(this);
		requestQueue.cancelAll(this);
		requestQueue.add(jsonObjReq);
		// The null return carries nothing, and performFiltering ignores it.
		return null;
	}

	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_autocomplete_item, parent, false);
		}
		PlaceSuggestion suggestion = getItem(position);
		if (suggestion != null) {
			((TextView) view.findViewById(R.id.autoCompleteItem)).setText(suggestion.getName());
			((TextView) view.findViewById(R.id.autoCompleteAddress)).setText(suggestion.getAddress());
			((TextView) view.findViewById(R.id.distanceText)).setText(suggestion.getDistance());
		}
		return view;
	}

	public PlaceSuggestion getItem(int position) {
		// Returns null for any position while there are no results, and getView then leaves the
		// recycled row's text as it was.
		if (results == null || results.size() <= 0) {
			return null;
		}
		return results.get(position);
	}

	public int getCount() {
		return results != null ? results.size() : 0;
	}

	@NonNull
	public Filter getFilter() {
		return new Filter() {
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint sends no request and leaves the previous results showing.
				if (constraint != null) {
					PlaceAutocompleteAdapter.this.fetchPlaces(constraint);
				}
				return filterResults;
			}

			// Left empty because the Volley listener notifies the adapter itself.
			protected void publishResults(CharSequence constraint, FilterResults filterResults) {
			}
		};
	}
}
