/*
 * Feeds an expandable list in which each group is one RouteItem and each child is one of its
 * RouteSegments. getGroupView draws a summary row: a horizontal strip of walk and transit bars
 * sharing the width, plus start time, time and cost text, and end time. getChildView draws a
 * detailed row per segment, with share and map-preview buttons on the first row, timings and
 * addresses at the ends, and a stops dialog for transit legs that carry stops. showRoutePreview
 * rebuilds the same summary strip inside a full-screen dialog above a MapView showing the route's
 * bounds, polylines and markers. All of these read the shared routes list by position, and
 * updateRoutes swaps that list and refreshes the view.
 */
package route;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;
import com.drarenor.transitworld.parisp.R;
import com.drarenor.transitworld.widgets.DividerView;

import java.util.List;

import util.ShareHelper;

/**
 * Holds the Activity used for inflating views, reading resources, building dialogs and loading
 * icons with Picasso, plus the current route list; group and child positions index straight into
 * that list.
 */
public class RouteListAdapter extends BaseExpandableListAdapter {
    private Activity context;
    /**
     * Replaced by updateRoutes and read by every getter, so any group position passed in must stay
     * within this list's current size.
     */
    private List<RouteItem> routes;

    public RouteListAdapter(Activity context, List<RouteItem> routes) {
        this.context = context;
        this.routes = routes;
    }

    /**
     * Builds a fresh mapdialog layout, fills its segment strip the same way getGroupView does, and
     * shows it in an untitled full-screen Dialog with an embedded map. Exceptions raised here
     * propagate to the preview button's listener, which turns them into a toast. Views are
     * inflated with the adapter's field while the Dialog uses the parameter; both are the same
     * Activity when called from getChildView.
     */
    private void showRoutePreview(Activity context, RouteItem route) {
        View dialogView = LayoutInflater.from(this.context).inflate(R.layout.mapdialog, null);
        LinearLayout transitRouteSegments = dialogView.findViewById(R.id.transitRouteSegments);
        TextView start = dialogView.findViewById(R.id.startTime);
        TextView end = dialogView.findViewById(R.id.endTime);
        TextView timeAndCostInfo = dialogView.findViewById(R.id.timeAndCostInfo);

        transitRouteSegments.removeAllViews();
        int numOfSegments = route.getSegments().size();

        for (int i = 0; i < numOfSegments; i++) {
            // Each bar gets weight 1/size, so a route of four segments gives every bar 0.25 of the
            // strip; a route with no segments skips the loop and the division never runs.
            RouteSegment segment = route.getSegments().get(i);
            // Divide the container by the number of segments.
            LinearLayout.LayoutParams segmentParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f / route.getSegments().size());
            if (segment.getTravelMode().equals("WALKING")) {
                LinearLayout walkLayout = (LinearLayout) View.inflate(this.context, R.layout.transit_route_summary_walk_segment,
                        null);
                walkLayout.setLayoutParams(segmentParams);

                TextView walkSummarySegment = walkLayout.findViewById(R.id.walkSummarySegment);
                // With six or more segments the walking label is set to GONE, leaving only the
                // bar; five or fewer show the duration text.
                if (numOfSegments <= 5) {
                    walkSummarySegment.setText(segment.getDurationText());
                } else {
                    walkSummarySegment.setVisibility(View.GONE);
                }

                transitRouteSegments.addView(walkLayout);
            } else if (segment.getTravelMode().equals("TRANSIT")) {
                LinearLayout transitLayout = (LinearLayout) View.inflate(
                        this.context, R.layout.transit_route_summary_transit_segment, null);
                transitLayout.setLayoutParams(segmentParams);

                ImageView transitIcon = transitLayout.findViewById(R.id.transitIcon);
                TextView transitSummarySegment = transitLayout.findViewById(R.id.transitSummarySegment);

                TransitDetail transitDetail = segment.getTransitDetail();
                // A line with an icon URL shows the Picasso-loaded image; otherwise the icon is
                // removed and the line name label takes the line's text and background colours,
                // which TransitDetail defaults to white and gray.
                if (transitDetail.getLineIconUrl() != null && !transitDetail.getLineIconUrl().isEmpty()) {
                    transitIcon.setVisibility(View.VISIBLE);
                    Picasso.with(this.context).load("http:" + transitDetail.getLineIconUrl()).into(transitIcon);
                } else {
                    transitIcon.setVisibility(View.GONE);
                    transitSummarySegment.setTextColor(transitDetail.getTextColor());
                    transitSummarySegment.setBackgroundColor(transitDetail.getLineColor());
                }
                transitSummarySegment.setText(segment.getTransitDetail().getLineName());
                transitRouteSegments.addView(transitLayout);
            }
        }
        start.setText(route.getStartTime());
        // Time and cost strings are concatenated with no separator added between them.
        timeAndCostInfo.setText(route.getTimeText() + route.getCostText());
        end.setText(route.getEndTime());

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        // Stretches the dialog window to the full screen width and height once the content view is
        // set.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
        // The MapView here is not driven by a fragment, so its lifecycle is forwarded by hand:
        // Maps is initialized, then onCreate receives the dialog's saved-state Bundle and onResume
        // starts drawing; the dismiss listener below sends onPause and onDestroy.
        MapView mapView = dialog.findViewById(R.id.mapView);
        MapsInitializer.initialize(context);
        mapView.onCreate(dialog.onSaveInstanceState());
        mapView.onResume();

        // The callback may run after this method returns; it uses the captured route object, so
        // replacing the adapter's list later does not change an open preview.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @SuppressLint("MissingPermission")
            @Override
            public void onMapReady(GoogleMap map) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(true);
                // Enable the "my location" layer only when a location permission is granted.
                if (ContextCompat.checkSelfPermission(RouteListAdapter.this.context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(RouteListAdapter.this.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }

                // Fits the camera to the route's bounds with 200 pixels of padding on each side.
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(route.getBounds(), 200));

                // Adds each polyline and then each marker the route supplies; markers are built
                // from the route with the adapter's Activity.
                for (PolylineOptions polylineOptions : route.getPolylines()) {
                    map.addPolyline(polylineOptions);
                }

                for (MarkerOptions markerOptions : route.getMarkers(RouteListAdapter.this.context)) {
                    map.addMarker(markerOptions);
                }
            }
        });
        // The map lives as long as the dialog: it is paused and destroyed when the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mapView.onPause();
                mapView.onDestroy();
            }
        });
    }

    /**
     * Stores the new list reference as given and asks the list view to redraw all groups and
     * children.
     */
    public void updateRoutes(List<RouteItem> routes) {
        this.routes = routes;
        this.notifyDataSetChanged();
    }

    /**
     * Items and ids are not used by this adapter; every row resolves its data through routes by
     * position, so getChild, getGroup and both id methods return fixed placeholders.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Fills a new row in passes: first-row options, background stripe, first-versus-other node
     * visibility, travel-mode details, and finally last-row destination. Later passes override
     * earlier ones, so their order decides what a row finally shows.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        View view;
        final RouteSegment segment = routes.get(groupPosition).getSegments().get(childPosition);

        if (childPosition == 0) { // Show the share and preview options for the first segment only.
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.transit_route_segment_list_item_with_options, parent, false);
            ImageView share = view.findViewById(R.id.shareButton);
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The share text is built at tap time by looking up groupPosition in routes,
                    // so it reflects whatever list is current when tapped.
                    ShareHelper.shareText(context, routes.get(groupPosition).getShareText(context));
                }
            });
            ImageView preview = view.findViewById(R.id.previewButton);
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any exception while building the preview is caught here and reported as a
                    // short toast instead of leaving the click unhandled.
                    try {
                        showRoutePreview(context, routes.get(groupPosition));
                    } catch(Exception exp) {
                        Toast.makeText(context, "Unable to generate preview.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transit_route_segment_list_item, parent, false);
        }

        // Rows alternate by child index: positions 0, 2, 4 are very light blue and 1, 3, 5 are
        // white.
        if (childPosition % 2 == 0) {
            view.setBackgroundColor(context.getResources().getColor(R.color.very_light_blue));
        } else {
            view.setBackgroundColor(Color.WHITE);
        }

        TextView startTimeNode = view.findViewById(R.id.startTimeNode);
        ImageView segmentIcon = view.findViewById(R.id.segmentIcon);
        TextView segmentIconText = view.findViewById(R.id.segmentIconText);
        View cushionView = view.findViewById(R.id.cushionView);
        TextView endTimeNode = view.findViewById(R.id.endTimeNode);
        TextView nodeAddress = view.findViewById(R.id.nodeAddress);
        TextView platformInfo = view.findViewById(R.id.platformInfo);
        TextView instruction = view.findViewById(R.id.instruction);
        TextView otherDetails = view.findViewById(R.id.otherDetails);
        ImageView viewStopsButton = view.findViewById(R.id.viewStopsButton);
        TextView destinationAddress = view.findViewById(R.id.destinationAddress);

        View solidDivider = view.findViewById(R.id.solidDivider);
        DividerView dashedDivider = view.findViewById(R.id.dashedDivider);

        // The first row starts with the route's own start time and address and hides the bottom
        // node; other rows hide the top node. The transit branch below may reshow these and
        // overwrite them with the leg's departure data.
        if (childPosition == 0) {
            // For the first segment.
            startTimeNode.setText(routes.get(groupPosition).getStartTime());
            nodeAddress.setText(routes.get(groupPosition).getStartAddress());
            destinationAddress.setVisibility(View.GONE);
            endTimeNode.setVisibility(View.GONE);
        } else {
            startTimeNode.setVisibility(View.GONE);
            nodeAddress.setVisibility(View.GONE);
        }

        // For a transit leg all four time and address nodes are shown whatever the position, with
        // the leg's departure time and stop at the top and its arrival time and stop at the
        // bottom, joined by a solid divider.
        if (segment.getTravelMode().equals("TRANSIT")) {
            final TransitDetail detail = segment.getTransitDetail();

            startTimeNode.setVisibility(View.VISIBLE);
            nodeAddress.setVisibility(View.VISIBLE);
            destinationAddress.setVisibility(View.VISIBLE);
            endTimeNode.setVisibility(View.VISIBLE);

            solidDivider.setVisibility(View.VISIBLE);
            dashedDivider.setVisibility(View.GONE);

            startTimeNode.setText(detail.getDepartureTime());

            // With an icon the text badge and cushion view are removed; without one the line name
            // becomes a coloured text badge and the cushion view is shown beside it.
            if (detail.getLineIconUrl() != null && !detail.getLineIconUrl().isEmpty()) {
                segmentIcon.setVisibility(View.VISIBLE);
                segmentIconText.setVisibility(View.GONE);
                cushionView.setVisibility(View.GONE);
                Picasso.with(context).load("http:" + detail
                        .getLineIconUrl()).into(segmentIcon);
            } else {
                segmentIcon.setVisibility(View.GONE);
                segmentIconText.setVisibility(View.VISIBLE);
                cushionView.setVisibility(View.VISIBLE);
                segmentIconText.setText(detail.getLineName());
                segmentIconText.setTextColor(detail.getTextColor());
                segmentIconText.setBackgroundColor(detail.getLineColor());
            }

            endTimeNode.setText(detail.getArrivalTime());
            nodeAddress.setText(detail.getDepartureStop());
            // The platform line appears only for a non-empty departure platform, formatted through
            // the departures_platform string.
            if (detail.getDeparturePlatform() != null && !detail.getDeparturePlatform().isEmpty()) {
                platformInfo.setText(String.format(context.getResources().getString(R.string.departures_platform),
                        detail.getDeparturePlatform()));
                platformInfo.setVisibility(View.VISIBLE);
            } else {
                platformInfo.setVisibility(View.GONE);
            }

            instruction.setText(detail.getLineName() + ": " + detail.getHeadsign());
            // getStopCount is one less than the stored count, so numOfStops 5 prints the
            // stops_count text for 4 followed by the duration in parentheses; a count of 0 or less
            // prints only " (duration)", leading space included.
            if (detail.getStopCount() > 0) {
                otherDetails.setText(
                        context.getString(R.string.stops_count, detail.getStopCount()) + " (" + segment
                                .getDurationText() + ")");
            } else {
                otherDetails.setText(" (" + segment.getDurationText() + ")");
            }
            destinationAddress.setText(detail.getArrivalStop());

            // When the leg has a non-empty stop list, the whole row, not just the stops icon,
            // opens a dialog listing the stops, titled with the same adjusted count.
            if (detail.getStops() != null && detail.getStops().size() > 0) {
                viewStopsButton.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                        builder.setTitle(context.getString(R.string.stops_count, detail.getStopCount()));
                        builder.setItems(detail.getStops().toArray(new String[0]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Selecting a stop does nothing.
                            }
                        });
                        builder.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        builder.create().show();
                    }
                });
            } else {
                viewStopsButton.setVisibility(View.GONE);
            }

        } else if (segment.getTravelMode().equals("WALKING")) {
            // Walking legs hide the bottom node and use a dashed divider; a null instruction
            // becomes an empty string before it is formatted.
            destinationAddress.setVisibility(View.GONE);
            endTimeNode.setVisibility(View.GONE);

            solidDivider.setVisibility(View.GONE);
            dashedDivider.setVisibility(View.VISIBLE);

            String instructionText = segment.getInstruction();
            if (instructionText == null) {
                instructionText = "";
            }

            // Last walking segment.
            if (childPosition == routes.get(groupPosition).getSegments().size() - 1) {
                // Both branches end with the last walking leg showing walk_to_direction applied to
                // the destination: with no departure note the raw address is wrapped at the next
                // step, with a note it is wrapped here and then printed as is. Earlier walking
                // legs are wrapped only when the note is null.
                if (routes.get(groupPosition).getDepartureNote() == null){
                    instructionText = routes.get(groupPosition).getDestinationAddress();
                } else {
                    instructionText = context.getString(R.string.walk_to_direction, routes.get(groupPosition).getDestinationAddress());
                }
            }

            if (routes.get(groupPosition).getDepartureNote() == null){
                instruction.setText(context.getString(R.string.walk_to_direction, instructionText));
            } else {
                // The route has a departure note, so the instruction text is shown as is.
                instruction.setText(instructionText);
            }

            // Walking rows show distance rather than duration in the detail line.
            otherDetails.setText(segment.getDistanceText());
        }

        // Runs after the mode branches, so the last row always ends with the route's destination
        // address and end time, overriding a transit leg's arrival stop and time.
        if (childPosition == routes.get(groupPosition).getSegments().size() - 1) {
            destinationAddress.setVisibility(View.VISIBLE);
            endTimeNode.setVisibility(View.VISIBLE);

            destinationAddress.setText(routes.get(groupPosition).getDestinationAddress());
            endTimeNode.setText(routes.get(groupPosition).getEndTime());
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One child row per segment of the route at this position.
        return routes.get(groupPosition).getSegments().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return routes.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        RouteItem route = routes.get(groupPosition);

        // A recycled convertView still holds the previous route's content, so every field below is
        // set again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.transit_route_summary_list_item, parent, false);
        }

        LinearLayout transitRouteSegments = convertView.findViewById(R.id.transitRouteSegments);
        TextView start = convertView.findViewById(R.id.startTime);
        TextView end = convertView.findViewById(R.id.endTime);
        TextView timeAndCostInfo = convertView.findViewById(R.id.timeAndCostInfo);

        // Clears the bars left from the previous route before rebuilding the strip; without this a
        // reused row would gain extra bars.
        transitRouteSegments.removeAllViews();
        int numOfSegments = route.getSegments().size();

        for (int i = 0; i < numOfSegments; i++) {
            RouteSegment segment = route.getSegments().get(i);
            // Divide the container by the number of segments.
            LinearLayout.LayoutParams segmentParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f / route.getSegments().size());
            if (segment.getTravelMode().equals("WALKING")) {
                LinearLayout walkLayout = (LinearLayout) View.inflate(context, R.layout.transit_route_summary_walk_segment,
                        null);
                walkLayout.setLayoutParams(segmentParams);

                TextView walkSummarySegment = walkLayout.findViewById(R.id.walkSummarySegment);
                // Show the walking duration only when there are at most five segments.
                if (numOfSegments <= 5) {
                    walkSummarySegment.setText(segment.getDurationText());
                } else {
                    walkSummarySegment.setVisibility(View.GONE);
                }

                transitRouteSegments.addView(walkLayout);
            } else if (segment.getTravelMode().equals("TRANSIT")) {
                LinearLayout transitLayout = (LinearLayout) View.inflate(context, R.layout.transit_route_summary_transit_segment,
                        null);
                transitLayout.setLayoutParams(segmentParams);

                ImageView transitIcon = transitLayout.findViewById(R.id.transitIcon);
                TextView transitSummarySegment = transitLayout.findViewById(R.id.transitSummarySegment);

                TransitDetail transitDetail = segment.getTransitDetail();
                if (transitDetail.getLineIconUrl() != null && !transitDetail.getLineIconUrl().isEmpty()) {
                    transitIcon.setVisibility(View.VISIBLE);
                    Picasso.with(context).load("http:" + transitDetail.getLineIconUrl()).into(transitIcon);
                } else {
                    transitIcon.setVisibility(View.GONE);
                    transitSummarySegment.setTextColor(transitDetail.getTextColor());
                    transitSummarySegment.setBackgroundColor(transitDetail.getLineColor());
                }
                transitSummarySegment.setText(segment.getTransitDetail().getLineName());
                transitRouteSegments.addView(transitLayout);
            }
        }
        start.setText(route.getStartTime());
        timeAndCostInfo.setText(route.getTimeText() + route.getCostText());
        end.setText(route.getEndTime());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not stable because getGroupId and getChildId return 0 for every position.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // No child reports as selectable; interaction in child rows comes from the click listeners
        // attached in getChildView.
        return false;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Both expansion hooks only delegate to the base adapter.
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }
}
