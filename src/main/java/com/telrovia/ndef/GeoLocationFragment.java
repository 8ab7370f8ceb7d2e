/*
 * Edits a geolocation record as latitude and longitude text fields. It uses either a full layout
 * or a compact mini layout, whose delete button asks the host activity to drop this fragment by
 * recordId. Coordinates come from typing, from the current position via LocationHelper, or from
 * the LocationActivity result under request code 4; in mini mode that result may also carry
 * addresses, which are sent to the host. A record given at creation waits in pendingRecord until
 * onResume, when the views exist, and buildRecord turns the two fields back into a
 * GeoLocationRecord.
 */
package com.telrovia.ndef;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.telrovia.demo.EditMessageActivity;
import com.telrovia.demo.LocationActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.SelectMessageTypeActivity;
import com.telrovia.util.LocationHelper;

import java.util.ArrayList;
import java.util.List;

public class GeoLocationFragment extends NdefFragmentBase {

	/**
	 * Whichever of these matches the host's type is set in onAttach, and the other stays null;
	 * every use checks for null.
	 */
	EditMessageActivity editActivity;
	SelectMessageTypeActivity selectActivity;
	
    /**
     * The record is kept as pending and shown in onResume, because the text fields exist only
     * after onCreateView. miniMode and recordId are also kept in the arguments, so a fragment
     * recreated by the system gets them back.
     */
    public static GeoLocationFragment newInstance(GeoLocationRecord  geoLocationRecord, boolean enabled, boolean miniMode, String recordId) {
    	
    	GeoLocationFragment fragment = new GeoLocationFragment();
    	Bundle args = new Bundle();
    	args.putBoolean("miniMode", miniMode);
    	args.putString("recordId", recordId);
    	fragment.setArguments(args);
    	fragment.setMiniMode(miniMode);
    	fragment.setRecordId(recordId);
    		    	
    	fragment.setPendingRecord(geoLocationRecord);
        fragment.setEnabled(enabled);
        
        return fragment;
        
    }
    
    /**
     * No arguments are attached, so miniMode stays false and recordId null, including after
     * recreation.
     */
    public static GeoLocationFragment newEmptyInstance(boolean enabled) {
    	
    	GeoLocationFragment fragment = new GeoLocationFragment();
    	fragment.setPendingRecord(null);
        fragment.setEnabled(enabled);
        return fragment;
        
    } 
    
    /**
     * Passed to the host when the mini layout's delete button removes this fragment.
     */
    private String recordId;
    private boolean miniMode;
    private View rootView = null;
    private GeoLocationRecord pendingRecord = null;
    private EditText latitudeField, longitudeField;
    private ImageButton selectLocationButton,geoLocationButton;
    private LocationHelper locationHelper;
    /**
     * Last position read from LocationHelper by the current-location button; onActivityResult uses
     * its own local strings instead.
     */
    private double latitude;
    private double longitude;
    		    			
	public GeoLocationFragment() {
		
		this.miniMode = false;
		
	}
	
	@Override 
	public void 
	onCreate(Bundle savedInstanceState) { 
		
		super.onCreate(savedInstanceState);
		// Restores the values newInstance put into the arguments. This runs before onCreateView,
		// which picks the layout from miniMode.
		if (getArguments() != null) {
			setMiniMode(getArguments().getBoolean("miniMode"));
			setRecordId(getArguments().getString("recordId"));
		}
		
		this.setHasOptionsMenu(true);
				
	}
	
	@Override
	public View 
	   onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) { 
		
		if (!this.miniMode)
			rootView = inflater.inflate(R.layout.fragment_ndef_geolocation, container, false);
		else {
			rootView = inflater.inflate(R.layout.fragment_ndef_geolocation_mini, container, false);
			// Only the mini layout has a delete button. Both hosts are tried, so removal works
			// under either activity.
			ImageButton fragmentDeleteBtn = (ImageButton) rootView.findViewById(R.id.geofragmentdelete); 
			
			fragmentDeleteBtn.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    
			    	if (selectActivity != null)
			    		selectActivity.removeFragment(recordId);
			    	
			    	if (editActivity != null)
			    		editActivity.removeFragmentByTag(recordId);
			    	
			    }
			        });			
		}
		
		longitudeField = (EditText) rootView.findViewById(R.id.edtxtlong);
		latitudeField = (EditText) rootView.findViewById(R.id.edtxtlat);

		selectLocationButton = (ImageButton) rootView.findViewById(R.id.fragmentSelectLocationBtn);		
		selectLocationButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
                // A new helper is made on each tap, so availability is checked at that moment.
                // When location is unavailable, the helper handles it and LocationActivity is not
                // started.
                locationHelper = new LocationHelper(getActivity());
                if(locationHelper.isLocationAvailable()==false)  
                    locationHelper.handleLocationUnavailable();
                else{
                	Intent locationIntent = new Intent(getActivity(), LocationActivity.class);
            		startActivityForResult(locationIntent, 4);	
                }
			}
		});
		
		geoLocationButton = (ImageButton) rootView.findViewById(R.id.fragmentGeoLocationBtn);		
		geoLocationButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
                locationHelper = new LocationHelper(getActivity());
                if(locationHelper.isLocationAvailable()==false)  
                    locationHelper.handleLocationUnavailable(); 
                else{
                    latitude = locationHelper.getLatitude();
                    longitude = locationHelper.getLongitude(); 
                    // The doubles are written with String.valueOf, and a later buildRecord reads
                    // back exactly that text.
                    latitudeField.setText(String.valueOf(latitude));
                    longitudeField.setText(String.valueOf(longitude));
                    Toast.makeText(getActivity().getApplicationContext(), "Your Location is - \nLat: "
                            + latitude + "\nLong: " + longitude,Toast.LENGTH_LONG).show();
                }				
			}
		});
		
		return rootView;	  
		
	} 	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		String latitude;
		String longitude;
		
		switch (requestCode) {
		
		case 4 :
			
			// Any result code is accepted as long as data is non-null; the coordinates arrive as
			// string extras.
			if (data != null) {
			
				latitude = data.getStringExtra("latitude");
				longitude = data.getStringExtra("longitude");
			
				latitudeField.setText(latitude);
				longitudeField.setText(longitude);
				
				if (this.miniMode) {
					
					// Address lists are processed only in mini mode; the full layout uses just the
					// coordinates.
					List addressList = data.getParcelableArrayListExtra("addresslist");
										
					if (addressList != null) {
					
						List addresses = new ArrayList();
					
						if (addressList.size() > 0) {
						
							String address_str;
							
							int maxAddressLineIdx; 
							for (int k = 0; k < addressList.size(); k++ ) {
								address_str = "";
								maxAddressLineIdx = ((Address)addressList.get(k)).getMaxAddressLineIndex();
								// getMaxAddressLineIndex is -1 for an address without lines, so
								// the loop runs zero times and that entry becomes an empty string.
								// Lines whose text is "null" are skipped, and the rest are joined
								// without a separator: lines "A" and "B" give "AB".
								for (int l = 0; l < maxAddressLineIdx + 1; l++) {
									address_str = (((Address)addressList.get(k)).getAddressLine(l)).equals("null") ? address_str : (address_str + ((Address)addressList.get(k)).getAddressLine(l));
								}
								addresses.add(address_str);								
							}
						
							// A single address is sent to the host's field NDEFSimpleMsgTextsp0,
							// and only when the host is a SelectMessageTypeActivity.
							if (addresses.size() == 1) {								
								if (selectActivity != null)
									selectActivity. setFragmentValue ("NDEFSimpleMsgTextsp0", (String)addresses.get(0));
							}								
								
							// With several addresses, the user is shown them as a list instead.
							if (addresses.size() > 1) {
							
								CharSequence[] addressItems = (String[])addresses.toArray(new String[addresses.size()]);
							
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								builder.setTitle("Select a type :");
								builder.setItems(addressItems, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int item) {
								    }
								});
								AlertDialog alert = builder.create();
								alert.show();							
							
							}
						
						}
							
					}
					
				}				
				
			}
		
		// Case 4 also reaches this empty branch by fall-through; other codes end after the
		// superclass call.
		default : ;
		
		}
		
	}
	
	@Override
	public void onResume() { 
		super.onResume();		
		// Applied once and then cleared, so a later resume does not overwrite what the user has
		// typed since.
		if (pendingRecord != null) {			
			showRecord(pendingRecord);
			pendingRecord = null;
		}
	}
	
	
    @Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
                
        // The two checks are independent; a host of neither type leaves both fields null.
        if (activity instanceof SelectMessageTypeActivity)
        	this.selectActivity= (SelectMessageTypeActivity) activity;        		
        
        if (activity instanceof EditMessageActivity)
        	this.editActivity = (EditMessageActivity)activity;       		

	}	
	
	@Override
	public void 
	   onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	   super.onCreateOptionsMenu(menu, inflater);  
	   
	   MenuItem action_done = menu.findItem(R.id.action_done);
       MenuItem question = menu.findItem(R.id.question);       
       
       if (action_done != null)
       	action_done.setVisible(true);
       
       if (question != null)
        	question.setVisible(true);
	   
	}
	
    public void setPendingRecord(GeoLocationRecord pendingRecord) {
    	this.pendingRecord = pendingRecord;
    }
    
	/**
	 * Precondition: record must be a GeoLocationRecord, or the cast throws. When rootView is still
	 * null, before onCreateView, the call has no effect.
	 */
	public void showRecord(NdefRecordBase record) {
		
		if (rootView != null) {
			
			latitudeField.setText(((GeoLocationRecord)record).getLatitude());
			longitudeField.setText(((GeoLocationRecord)record).getLongitude());		
			
		}
		
	} 	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			
		// After the help dialog, control falls through to default, and the return value comes from
		// the superclass.
		case R.id.question:
				
			  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
			  builder.setCancelable(true)
								.setTitle("Help")
								.setMessage("Android native support for Geolocation record. Start Google map and pin the location for view.").setPositiveButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			  builder.create().show();	
				
		default : ;			
		
		}
	
	
	return super.onOptionsItemSelected(item); 
	
}

	@Override
	public NdefRecordBase buildRecord() {

		String longitude = longitudeField.getText().toString();
	    String latitude = latitudeField.getText().toString();
	    
	    // Both fields must be non-empty; their text is passed on as typed and becomes part of the
	    // record's geo URI.
	    if (longitude.equals("") || latitude.equals("")) 
	    	return null;
	    
	    return new GeoLocationRecord(latitude, longitude);
	    
	}

	public void setRecordId(String recordId) {
		
		this.recordId = recordId;
		
	}

	public void setMiniMode(boolean miniMode) {
		
		this.miniMode = miniMode;
		
	}
	

}
