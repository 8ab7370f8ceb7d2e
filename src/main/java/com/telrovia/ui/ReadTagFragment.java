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

/**
 * Holds LaunchScreenFragment in framelayoutId until a tag is read, then TagInfoFragment.
 */
public class ReadTagFragment extends BaseNfcFragment {

	private View contentView = null;




	public static ReadTagFragment newInstance(int num, String title) {
		ReadTagFragment fragment = new ReadTagFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("someInt", num);
		args.putString("someTitle", title);
		fragment.g(args);

		return fragment;
	}
	
	@Override
	public void d(){
		super.d();
	}

	@Override
	public void onAttach(Context activity){
		super.onAttach(activity);


	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		// The keys match what newInstance stores; someInt reads as 0 when absent.
		index=i().getInt("someInt", 0);
		title=i().getString("someTitle");

	}


	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.fragment_read_tag, container, false);


			// This runs only on the first inflation, so the launch screen is placed once.
			// "launchscreen" and "taginfo" are the names setEnabledState looks up.
			FragmentTransaction tx=r().a();
			tx.b(R.id.framelayoutId, new LaunchScreenFragment(),"launchscreen");

			tx.a((String) null);
			tx.d();
		}

		return contentView;
	}
	
	@Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);	
	}
	@Override
	public void y(){
		super.y();
	}
	@Override
	public void z(){
		super.z();

	}
	@Override
	public void g(){
		super.g();
	}


	@Override
	public void onNfcResult(NfcTag info) {
		if(info!=null){


			// The tag that causes the swap is not passed to the new TagInfoFragment; only later
			// tags reach updateTagInfo. Any fragment other than LaunchScreenFragment is taken to
			// be TagInfoFragment.
			Fragment result=r().a(R.id.framelayoutId);

			if(result!=null){
				if(result instanceof LaunchScreenFragment){
					FragmentTransaction tx=r().a();
					tx.b(R.id.framelayoutId, new TagInfoFragment(),"taginfo");

					tx.a((String) null);
					tx.d();
				}else
					((TagInfoFragment)result).updateTagInfo(info);


			}



		}
	}

	/**
	 * Either, both or neither fragment may exist; missing ones are skipped.
	 */
	public void setEnabledState(boolean status){

		LaunchScreenFragment launch=(LaunchScreenFragment) r().a("launchscreen");
		TagInfoFragment taginfo=(TagInfoFragment) r().a("taginfo");

		if(launch!=null){
			launch.e(status);
		}

		if(taginfo!=null){
			taginfo.e(status);
		}


	}
	
}
