/*
 * Lets the user pick a point on a map and returns its latitude and longitude, plus its address
 * when the geocoder finds one. The map fragment calls back onMapReady, which stores the map, drops
 * a starting marker and only then connects the GoogleApiClient. Once connected, onConnected
 * requests location updates; the first fix in onLocationChanged moves the marker there and stops
 * the updates. Taps on the map and picks from the address search box also replace the single
 * marker. The locate button reads that marker's position into the result, so map and marker are
 * state shared by all these callbacks.
 */
package com.telrovia.demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telrovia.util.DelayAutoCompleteTextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationActivity extends FragmentActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
		GoogleMap.OnMapClickListener,
		OnMapReadyCallback {

	LocationRequest locationRequest;
	GoogleApiClient apiClient;
	LocationManager locationManager;

	private GoogleMap map;
	private Marker marker;

	private ImageButton locateButton;
	private ImageButton backButton;
	private DelayAutoCompleteTextView searchField;
	private ImageButton clearButton;

	/**
	 * Number of characters that must be typed before the search box asks the adapter's filter for
	 * suggestions.
	 */
	private Integer threshold = 2;
	boolean autoCenter = true;

	/**
	 * Wraps a geocoder Address so the search list can show it and the item click can get its
	 * coordinates back.
	 */
	public class AddressItem {

		private Address address;

		public AddressItem(Address address) {
			this.address = address;
		}

		public Address getAddress() {
			return address;
		}
		/*
		* Get the address string
		* */
		public String getAddressText() {
			// Joins all address lines with ", " and cuts the trailing separator. For example,
			// lines "1 Main St" and "Springfield" give "1 Main St, Springfield, " and then "1 Main
			// St, Springfield". The cut needs at least one line, which searchAddresses ensures by
			// dropping addresses whose max line index is -1.
			String addressText = "";
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				addressText += address.getAddressLine(i) + ", ";
			}
			return addressText.substring(0, addressText.length() - 2);
		}

		@Override
		public String toString() {
			String addressText = "";
			if (address.getFeatureName() != null) {
				addressText += address.getFeatureName() + ", ";
			}
			for (int i = 0; i < address.getMaxAddressLineIndex(); i++) {
				addressText += address.getAddressLine(i);
			}
			return addressText;
		}
	}

	/**
	 * Supplies suggestions to the search box. Its filter geocodes the typed text and swaps in the
	 * new list.
	 */
	public class GeocoderAdapter extends BaseAdapter implements Filterable {
		/**
		 * Holds AddressItem entries; publishResults replaces the whole list and never edits it in
		 * place.
		 */
		private List results = new ArrayList();
		private Activity activity;

		public GeocoderAdapter(LocationActivity activity) {
			this.activity = activity;
		}

		private List<AddressItem> searchAddresses(Context context, String searchTerm) {
			List<AddressItem> results = new ArrayList();

			// Uses the locale of the current configuration, so results come back in the language
			// the app is shown in.
			Geocoder geocoder = new Geocoder(context,
					context.getResources().getConfiguration().locale);

			try {
				// Asks for at most 15 matches. A network or service failure is printed and yields
				// an empty list, which publishResults treats like no match.
				List addresses = geocoder.getFromLocationName(searchTerm, 15);
				for (int i = 0; i < addresses.size(); i++) {
					Address address = (Address) addresses.get(i);
					if (address.getMaxAddressLineIndex() != -1) {
						results.add(new AddressItem(address));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return results;
		}

		/**
		 * Get the search result at the given position
		 * */
		public AddressItem getResultAt(int position) {
			// position must be below getCount(), that is, within the last published list.
			return (AddressItem) results.get(position);
		}

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence searchTerm) {
					FilterResults filterResults = new FilterResults();
					if (searchTerm != null) {
						List results = searchAddresses(activity, searchTerm.toString());
						filterResults.values = results;
						filterResults.count = results.size();
					}
					return filterResults;
				}

				@Override
				protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
					// An empty result keeps the previous list in results and only signals the view
					// that its data is invalid.
					if (filterResults != null && filterResults.count != 0) {
						results = (List) filterResults.values;
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}
			};
		}

		@Override
		public Object getItem(int position) {
			return getResultAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when there is nothing to recycle. The text is set on every call,
			// so a reused row shows its new result.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.geo_search_result, parent, false);
			}

			((TextView) convertView.findViewById(R.id.geo_search_result_text)).setText(getResultAt(position).getAddressText());

			return convertView;
		}
	}
	/*
	* Listen to locationChange and update the marker
	* */
	@Override
	public void onLocationChanged( Location location) {
		// Removing the old marker first keeps at most one marker on the map.
		if (this.marker != null) {
			this.marker.remove();
		}
		LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
		this.marker = this.map.addMarker(new MarkerOptions().position(position)
				.title("Marker")
				.draggable(true));

		// unregister to location request
		if (this.apiClient != null) {
			// Unsubscribing after the first fix makes this a one-shot centering, so later fixes do
			// not pull the marker away from a spot the user picked.
			LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// On connected to the google api client
		// Register to the location update.
		this.locationRequest = new LocationRequest();
		// Set the update interval to very short
		this.locationRequest.setInterval(1000L);
		// A one-second interval gets the first fix quickly; onLocationChanged stops the updates
		// right after it.
		this.locationRequest.setFastestInterval(1000L);
		this.locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// Call the location update.
		LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, this);
	}

	@Override
	public void onConnectionFailed( ConnectionResult result) {

	}
	/*
	* If google map has been initialized
	* Build the GoogleApi Client
	* */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The client is built here, after map is stored, rather than in onCreate. This order keeps
		// onLocationChanged from ever running before map is set.
		this.map = googleMap;
		this.map.setOnMapClickListener(this);
		this.map.setMyLocationEnabled(true);
		this.map.getUiSettings().setZoomControlsEnabled(true);
		this.map.getUiSettings().setCompassEnabled(true);
		this.map.getUiSettings().setMyLocationButtonEnabled(true);

		// Construct a GoogleApiClient
		buildApiClient();

		// Add a marker in Sydney and move the camera
		LatLng sydney = new LatLng(-34, 151);
		// From here on marker is non-null. If no fix, tap or search result replaces it, the locate
		// button returns these starting coordinates (-34, 151).
		this.marker = this.map.addMarker(new MarkerOptions()
				.position(sydney)
				.title("Marker in Sydney").draggable(true));
		this.map.moveCamera(CameraUpdateFactory.newLatLng(sydney));
	}

	/*
	* Move the marker to the selected position
	* */
	@Override
	public void onMapClick( LatLng latLng) {
		if (this.marker != null) {
			this.marker.remove();
		}
		this.marker = this.map.addMarker(new MarkerOptions()
				.position(latLng).title("Marker").draggable(true));
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	/**
	 * Build google api client
	 */
	protected synchronized void buildApiClient() {
		// connect() returns at once; onConnected or onConnectionFailed is called later.
		this.apiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		this.apiClient.connect();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_location);

		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Locate manager
		this.locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

		this.locateButton = (ImageButton) findViewById(R.id.btnGetLocation);
		this.backButton = (ImageButton)findViewById(R.id.btnbacklocation);
		this.clearButton = (ImageButton)findViewById(R.id.btnCancel);

		this.searchField = (DelayAutoCompleteTextView) findViewById(R.id.geo_autocomplete);
		this.searchField.setThreshold(this.threshold);
		this.searchField.setAdapter(new GeocoderAdapter(this));
		this.searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is the AddressItem returned by the adapter's getItem. The field text is
				// replaced with the full joined address, and the marker is swapped for one at the
				// address.
				AddressItem result = (AddressItem) parent.getItemAtPosition(position);
				searchField.setText(result.getAddressText());
				Address addressResult = result.getAddress();
				LatLng addressResultLatLng = new LatLng(addressResult.getLatitude(), addressResult.getLongitude());
				if (LocationActivity.this.marker != null){
					LocationActivity.this.marker.remove();
				}
				LocationActivity.this.marker = LocationActivity.this.map.addMarker(new MarkerOptions()
						.position(addressResultLatLng).draggable(true));
				// Unlike a map tap, a search pick also moves the camera, animating to zoom level
				// 12 around the address.
				LocationActivity.this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(addressResultLatLng, 12));
			}
		});
		this.searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable editable) {
				// The clear button shows only while the search box holds text. Clearing through
				// the button hides it again through this same watcher.
				boolean isVisible = editable.length() > 0;
				if (isVisible) {
					clearButton.setVisibility(View.VISIBLE);
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}
		});
		this.clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchField.setText("");
			}
		});

		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		this.locateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The marker exists only once onMapReady has run; before that the tap does nothing.
				if (marker == null) {
					return;
				}
				LatLng latLng = marker.getPosition();
				Intent data = new Intent();
				// Coordinates go back as strings, not doubles, so the receiver must parse them;
				// the starting marker gives "-34.0" and "151.0".
				data.putExtra("latitude", String.valueOf(latLng.latitude));
				data.putExtra("longitude", String.valueOf(latLng.longitude));
				/*
				* If there is an unique address for this location
				* Get the address too.
				* */
				Geocoder geocoder = null;
				List<Address> addresses = null;
				geocoder = new Geocoder(getApplication(), Locale.getDefault());

				try {
					// Asks for at most one address for the marker's position.
					addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// On an IOException addresses stays null and the extra is left out, so the
				// receiver must accept a result with only the two coordinates. An empty list is
				// still sent.
				if (addresses != null) {
					data.putParcelableArrayListExtra("addresslist", new ArrayList<Address>(addresses));
				}
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});
		// The map fragment comes from the layout; getMapAsync starts the chain that begins in
		// onMapReady.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	@Override
	protected void onDestroy() {
		// Closing before the first fix leaves the location updates and the client running; they
		// end here.
		if (this.apiClient != null) {
			if (this.apiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(this.apiClient, this);
			}
			this.apiClient.disconnect();
		}
		super.onDestroy();
	}
}
