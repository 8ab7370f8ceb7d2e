// Stand-in for Google Play services (GoogleMap): a plain view showing the camera's area in Web
// Mercator, with markers drawn as dots. A tap is turned back into the latitude/longitude under it
// and handed to the OnMapClickListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Owner {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private OnMapClickListener clickListener;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2f;
    private boolean myLocationEnabled;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    View getView() {
        return view;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only a flag here: no location dot is drawn and no location permission is checked, where
        // the real map throws SecurityException without it.
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (update.zoom != null) {
            // Zoom is taken unclamped, while the real map keeps it within its minimum and maximum
            // zoom levels.
            zoom = update.zoom;
        }
        view.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once, where the real map animates the move.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    @Override
    public void onMarkerRemoved(Marker marker) {
        markers.remove(marker);
        view.invalidate();
    }

    /** Size of the whole world in pixels at the current zoom (256 dp tiles). */
    private double worldSize() {
        return 256.0 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density;
    }

    private static double worldX(double lng, double size) {
        return (lng + 180.0) / 360.0 * size;
    }

    private static double worldY(double lat, double size) {
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
    }

    LatLng fromScreenLocation(float x, float y) {
        double size = worldSize();
        double wx = worldX(target.longitude, size) + x - view.getWidth() / 2.0;
        double wy = worldY(target.latitude, size) + y - view.getHeight() / 2.0;
        double lng = wx / size * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(lat, lng);
    }

    private final class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(170, 211, 223));
            setClickable(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every ACTION_UP counts as a tap here, even at the end of a drag, and gestures never
            // pan or zoom the view as they do on the real map.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
                if (clickListener != null) {
                    clickListener.onMapClick(fromScreenLocation(event.getX(), event.getY()));
                }
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            double size = worldSize();
            double cx = worldX(target.longitude, size) - getWidth() / 2.0;
            double cy = worldY(target.latitude, size) - getHeight() / 2.0;
            paint.setColor(Color.RED);
            for (Marker m : markers) {
                LatLng p = m.getPosition();
                canvas.drawCircle((float) (worldX(p.longitude, size) - cx), (float) (worldY(p.latitude, size) - cy),
                        12f, paint);
            }
        }
    }
}
