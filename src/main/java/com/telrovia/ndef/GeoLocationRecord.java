/*
 * Models a geolocation as an NFC URI record. The two-argument constructor stores latitude and
 * longitude and calls encode, which lays them out as a geo: query payload and computes
 * encodedSize. parse goes the other way: it accepts a well-known URI record whose payload starts
 * with 0x00 and contains geo:, and recovers latitude and longitude from either the query form with
 * a label in parentheses or the plain geo:lat,lon form. writeTo hands the stored payload to a
 * MessageWriter, and getSize reports encodedSize.
 */
package com.telrovia.ndef;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;

public class GeoLocationRecord extends NdefRecordBase {

	private byte[] payload = null;
	private String geoUri;
	private String longitude;
	private String latitude;
	private int encodedSize = 0 ;
	private String title = "New";
	private MessageWriter owner = null;
	
	public GeoLocationRecord() {
		
		super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_GEOLOCATION);			
		
	}
		
	public String getLatitude() {
		
		return latitude;
		
	}
	
	public GeoLocationRecord(String latitude, String longitude) {
		
		super(NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_GEOLOCATION);
		
		this.latitude= latitude;
		
		this.longitude= longitude;
		
		// geoUri keeps the plain form, while the payload that gets written uses the query form
		// built by encode.
		geoUri = "geo:" + latitude + "," + longitude;	
		
		encode();
		
	}
	
	public static boolean isWellKnownUri(NdefTnf tnf, byte[] type) {
        // True only when the TNF is well-known and the type equals the URI record type.
        return (tnf == NdefTnf.wellknown &&
                Arrays.equals(type, NdefRecord.RTD_URI));
    }
	
	@Override
	public void writeTo(MessageWriter writer) {
		writer.writeUri(payload);
	}
	
	@Override
	public void 
	parse(NdefTnf tnf, byte[] type, byte[] payload) {
				
		// Payloads that are null, shorter than 5 bytes, or fail the type, prefix or pattern checks
		// below are ignored, leaving every field as it was.
		if (payload == null || (payload != null && payload.length < 5))
			return;
		
		String regexp = ".?(geo:).*";	
		
		// The decoded string keeps the leading zero byte, which the optional first character of
		// the pattern absorbs.
		if (isWellKnownUri(tnf, type) && payload[0] == 0x00 && (new String(payload)).matches(regexp)) {			
				
				if ((new String(payload)).contains("(") ) {
														
					this.payload = payload;
									
					String uri = new String(payload);
							
					// Example: a payload reading zero byte + "geo:0,0?q=12.5,45.3(Here)" splits at
					// "=" to "12.5,45.3(Here)", at "(" to "12.5,45.3", then at "," to latitude
					// 12.5 and longitude 45.3. Without "=", both values become empty.
					uri = uri.contains("=") ? (uri.split("=", -1))[1] : "";
					uri = (uri.split("\\(", -1))[0];
					String latLonArray[] = uri.split(",");			
				
					if (latLonArray.length < 2 || latLonArray[0].isEmpty() || latLonArray[1].isEmpty()) {
					
						latitude = "";
						longitude = "";
						
					} else {					
				
						latitude = latLonArray[0];
					
						longitude = latLonArray[1];
				
					}
								
				if (payload.length > 255)					
					encodedSize = 1 + 1 + 4 + 1 + (payload.length);
				else
					encodedSize = 1 + 1 + 1 + 1 + (payload.length);
				}
				else {
					
					this.payload = payload;
					
					String uri = new String(payload);
					
					geoUri = uri;
					
					// The offset of 5 skips the zero prefix byte and the four characters of
					// "geo:", so "geo:12.5,45.3" yields "12.5,45.3".
					byte[] coordinateBytes = new byte[payload.length-5];
					
					System.arraycopy(payload, 5, coordinateBytes, 0, payload.length-5);
					
					latitude = "";
					 
					longitude = ""; 					
					
					String coordinates = new String(coordinateBytes);
					
					String latLonArray[] = coordinates.split("(,)");			
						
					if (latLonArray.length < 2 || latLonArray[0].isEmpty() || latLonArray[1].isEmpty()) {
						
						latitude = "";
						longitude = "";
						
					} else {
						
						latitude = latLonArray[0];	
						longitude = latLonArray[1];
						
					}					
					
					if (payload.length > 255)					
						encodedSize = 1 + 1 + 4 + 1 + (payload.length);
					else
						encodedSize = 1 + 1 + 1 + 1 + (payload.length);
					
				}
						
				}
	     
	}		
	    
	public void setTitle(String  title) {		
		this.title = title;		
	}
	
	public String getLongitude() {		
		return this.longitude;		
	}
	
	@Override
	public NdefMessage toMessage() {
		return null;       
	}
	
	public String getGeoUri() {
		
		return this.geoUri;
		
	}	
	
	public String getTitle() {		
		return title;		
	}
		
	@Override
	public int getSize() {
	
		return encodedSize;
		
	}
	
	public void encode() {
		
		String uri_str = "geo:0,0?q=";	
		
		String latlong_str;				
		
		latlong_str = latitude + "," + longitude + "(Here)";	
		
		// Example: latitude "12.5" and longitude "45.3" give 1 + 10 + 15 = 26 payload bytes and an
		// encodedSize of 30.
		payload = new byte[1+uri_str.getBytes(Charset.forName("US-ASCII")).length + (latlong_str.getBytes(Charset.forName("US-ASCII")).length)];
		
		payload[0] = 0x00;
		
		System.arraycopy(uri_str.getBytes(Charset.forName("US-ASCII")), 0, payload, 1, uri_str.getBytes(Charset.forName("US-ASCII")).length);
		
		System.arraycopy(latlong_str.getBytes(Charset.forName("US-ASCII")), 0, payload, uri_str.getBytes(Charset.forName("US-ASCII")).length+1, latlong_str.getBytes(Charset.forName("US-ASCII")).length);
		
		// header, type length, payload length (1 byte, or 4 above 255), type, then the payload
		if (payload.length > 255)					
			encodedSize = 1 + 1 + 4 + 1 + (payload.length);
		else
			encodedSize = 1 + 1 + 1 + 1 + (payload.length);	
		
	}

	public byte[] getPayload() {
		
		return this.payload;
		
	}


	
	 	
}
