// Stand-in for Google Play services (maps): which map controls are shown.
package com.google.android.gms.maps;

public final class UiSettings {

    boolean zoomControlsEnabled;
    boolean compassEnabled;
    boolean myLocationButtonEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
