/*
 * Shows a map holding the markers of the current message. onCreate picks activity_map on Android M
 * and later and activity_map_old before that, hands the layout to the parent's two-argument
 * onCreate, then asks the map fragment for its map asynchronously. onMapReady stores the map,
 * requests the location permissions, turns on the my-location layer when they are granted, enables
 * zoom controls and adds one marker per message marker. The permission result callback uses the
 * stored map, so it relies on onMapReady having run first.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The SMMapActivity class is a MainActivity that displays a map
 * with the markers of the message.
 */
public class SMMapActivity extends MainActivity implements OnMapReadyCallback {

    /**
     * The map.
     */
    GoogleMap googleMap;

    MapFragment getMapFragment() {
        return (MapFragment) getFragmentManager().findFragmentById(R.id.map);
    }

    PermissionManager getPermissionManager() {
        return new PermissionManager();
    }

    /**
     * Returns a new DeviceManager on every call; onCreate uses it only to read the Android
     * version.
     */
    DeviceManager getDeviceManager() {
        return new DeviceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        int layout;
        DeviceManager deviceManager = getDeviceManager();
        int androidVersion = deviceManager.getAndroidVersion();
        // For example, API level 23 (M) or higher selects activity_map, and 22 selects
        // activity_map_old.
        if(androidVersion >= android.os.Build.VERSION_CODES.M){
            layout = R.layout.activity_map;
        }
        else{
            layout = R.layout.activity_map_old;
        }
        superOnCreate(savedInstanceState, layout);


        // Looked up only after the layout has been handed to the parent, since the fragment is
        // found by its id in that layout; onMapReady is called back once the map is available.
        MapFragment mapFragment = getMapFragment();
        mapFragment.getMapAsync(this);
    }

    /**
     * Passes the chosen layout to the parent's two-argument onCreate, which onCreate calls instead
     * of calling super directly.
     */
    void superOnCreate(Bundle savedInstanceState, int layout){
        super.onCreate(savedInstanceState, layout);
    }

    /**
     * Set up the map once it is ready
     *
     * @param googleMap The GoogleMap object
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        PermissionManager permissionManager = getPermissionManager();
        boolean isPermissionLocationGranted;
        String[] permissions = new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        // Stored before the permission request so that onRequestPermissionsResult, which runs once
        // the request is answered, can find the map.
        this.googleMap = googleMap;

        // The request code read here from sm_permission_request_location is the one
        // onRequestPermissionsResult compares against; a false result leaves the my-location layer
        // off until that callback runs.
        isPermissionLocationGranted = permissionManager.checkAndManagePermissions(
                this,
                findViewById(R.id.map),
                R.string.sm_permission_explanation_location,
                permissions,
                getResources().getInteger(R.integer.sm_permission_request_location)
        );

        if(isPermissionLocationGranted) {
            this.googleMap.setMyLocationEnabled(true);
        }

        this.googleMap.getUiSettings().setZoomControlsEnabled(true);

        // Add the markers to the map
        if(message != null && message.markers != null) {
            SMMapMarker[] markers = message.markers;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // Each marker's position is also included in the bounds builder, and its description
            // becomes the marker snippet.
            for(SMMapMarker marker: markers) {
                LatLng position = new LatLng(marker.latitude, marker.longitude);
                builder.include(position);
                this.googleMap.addMarker(new MarkerOptions()
                        .title(marker.title)
                        .snippet(marker.description)
                        .position(position));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // True only for this activity's location request code with a non-empty result whose first
        // or second entry is granted; for example {DENIED, GRANTED} gives true and {DENIED,
        // DENIED} gives false.
        boolean hasLocationPermissionBeenGranted =  (requestCode == getResources().getInteger(R.integer.sm_permission_request_location)) &&
                (grantResults.length > 0) &&
                ((grantResults[0] == PackageManager.PERMISSION_GRANTED) ||
                        grantResults[1] == PackageManager.PERMISSION_GRANTED);

        // Applied in both directions, so a refusal turns the my-location layer off.
        googleMap.setMyLocationEnabled(hasLocationPermissionBeenGranted);
    }

    /**
     * {@inheritDoc}
     * For this activity:
     * <ul>
     *     <li>The button <i>Home</i> of the <i>Action bar</i> will close the current activity</li>
     *     <li>Other buttons from menu will execute the link associated</li>
     * </ul>
     *
     * @param item
     * The selected {@link MenuItem}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // Home finishes the activity and returns true at once; any other item first runs the
        // button action matching its id and then goes to the parent handler.
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
            default:
                executeButtonAction(itemId);
                break;
        }

        return superOnOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     * For this activity, add the menu from :
     * <p><pre class="prettyprint">
     * {@code
     *   res/menu/menu_map.xml
     * }
     *
     * </pre></p>
     *
     * @param menu
     * A valid Menu resource
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu, R.menu.menu_map);
    }
}
