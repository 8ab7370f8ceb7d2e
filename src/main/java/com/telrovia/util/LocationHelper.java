package com.telrovia.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

/**
 * The device's current location from Android's LocationManager: the newest last-known fix among
 * the enabled GPS and network providers.
 */
public class LocationHelper {

    private final Activity activity;
    private final LocationManager locationManager;
    private Location location;

    public LocationHelper(Activity activity) {
        this.activity = activity;
        this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when GPS or network location is on and one of them has a fix. Without the location
     * permission no fix can be read, so it is false.
     */
    public boolean isLocationAvailable() {
        location = null;
        try {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    Location fix = locationManager.getLastKnownLocation(provider);
                    if (fix != null && (location == null || fix.getTime() > location.getTime())) {
                        location = fix;
                    }
                }
            }
        } catch (SecurityException e) {
            location = null;
        }
        return location != null;
    }

    /**
     * Tells the user no location is known and offers the location settings.
     */
    public void handleLocationUnavailable() {
        new AlertDialog.Builder(activity)
                .setTitle("Location unavailable")
                .setMessage("No current location. Please turn on location (GPS or network) and try again.")
                .setCancelable(true)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** The latitude of the fix found by isLocationAvailable. */
    public double getLatitude() {
        return location.getLatitude();
    }

    /** The longitude of the fix found by isLocationAvailable. */
    public double getLongitude() {
        return location.getLongitude();
    }
}
