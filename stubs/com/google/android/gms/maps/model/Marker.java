// Stand-in for Google Play services (maps): a marker placed on a GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {

    /** Called by remove(); the map drops the marker from its layer. */
    public interface Owner {
        void onMarkerRemoved(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        owner.onMarkerRemoved(this);
    }
}
