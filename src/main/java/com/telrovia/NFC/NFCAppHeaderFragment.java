/*
 * Inflates a header layout and shows or hides its image from the tag held by the application
 * object, reading that tag once after the host activity is created.
 */
package com.telrovia.NFC;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telrovia.demo.R;

public class NFCAppHeaderFragment extends android.support.v4.app.Fragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate( R.layout.fragment_nfcapp_header, container, false);
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

	}
	
	public void updateHeaderImage(NfcTag tag)
	{
		// Looks the image up through the host activity rather than the fragment's own view, so the
		// fragment must be attached and the layout already inflated.
		ImageView imgView = getActivity().findViewById(R.id.NfcAppHeaderImgId);
		if(tag != null)
		{
			int imgResId = tag.getHeaderImageResId();
			// Resource id 0 means the tag has no header image, so the view is hidden.
			if(imgResId == 0)
			{
				imgView.setVisibility(ImageView.GONE);
			}
			else
			{
				imgView.setImageResource(imgResId);
				imgView.setVisibility(ImageView.VISIBLE);
			}
		}
		else
			imgView.setVisibility(ImageView.GONE);
	}

	@Override
	public void onDetach() {
		
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		updateHeaderImage(NFCApplication.getInstance().getCurrentTag());

	}
	
}
