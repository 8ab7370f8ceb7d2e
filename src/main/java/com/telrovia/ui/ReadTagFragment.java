/*
 * Hosts a child screen in framelayoutId that starts as a LaunchScreenFragment and is replaced by a
 * TagInfoFragment on the first tag read; later reads go straight to that fragment's updateTagInfo.
 * The children carry the tags "launchscreen" and "taginfo", so setEnabledState can find them and
 * turn their options menus on or off.
 */
package com.telrovia.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrovia.NFC.NfcTag;
import com.telrovia.demo.R;

public class ReadTagFragment extends BaseNfcFragment {

	private View contentView = null;




	public static ReadTagFragment newInstance(int num, String title) {
		ReadTagFragment fragment = new ReadTagFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("someInt", num);
		args.putString("someTitle", title);
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
	}

	@Override
	public void onAttach(Context activity){
		super.onAttach(activity);


	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null, so the fragment has to be built through newInstance;
		// index and title are inherited fields.
		index=getArguments().getInt("someInt", 0);
		title=getArguments().getString("someTitle");

	}


	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.fragment_read_tag, container, false);


			// Runs only on first inflation because contentView is cached; commitAllowingStateLoss
			// lets the commit go ahead after state is saved, at the cost that the change may not
			// be restored.
			FragmentTransaction tx=getChildFragmentManager().beginTransaction();
			tx.replace(R.id.framelayoutId, new LaunchScreenFragment(),"launchscreen");

			tx.addToBackStack(null);
			tx.commitAllowingStateLoss();
		}

		return contentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	@Override
	public void onPause(){
		super.onPause();

	}
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}


	@Override
	public void onNfcResult(NfcTag info) {
		if(info!=null){


			// Transactions commit asynchronously, so a tag that arrives before the first one has
			// run finds no child and is dropped.
			Fragment current=getChildFragmentManager().findFragmentById(R.id.framelayoutId);

			if(current!=null){
				if(current instanceof LaunchScreenFragment){
					FragmentTransaction tx=getChildFragmentManager().beginTransaction();
					// The tag that triggers this swap is not handed to the new TagInfoFragment
					// here; only later tags reach updateTagInfo.
					tx.replace(R.id.framelayoutId, new TagInfoFragment(),"taginfo");

					tx.addToBackStack(null);
					tx.commitAllowingStateLoss();
				}else
					((TagInfoFragment)current).updateTagInfo(info);


			}



		}
	}

	public void setEnabledState(boolean status){

		// A lookup by tag returns null when that child has not been added, so each result is
		// checked before use.
		LaunchScreenFragment launch=(LaunchScreenFragment) getChildFragmentManager().findFragmentByTag("launchscreen");
		TagInfoFragment taginfo=(TagInfoFragment) getChildFragmentManager().findFragmentByTag("taginfo");

		if(launch!=null){
			launch.setHasOptionsMenu(status);
		}

		if(taginfo!=null){
			taginfo.setHasOptionsMenu(status);
		}


	}
	
}
