/*
 * Lets the user lock or unlock write access on a tag, through the tag's NTAG operations and behind
 * a password. When the activity is created, the current tag is pulled from NFCApplication and
 * passed to onNfcResult, which reads the lock status, picks modeIndex and shows only the matching
 * checkbox and button. A click turns modeIndex plus the checked box into pendingAction and opens a
 * PasswordDialog with request code 2. On its result, the password and that action go to
 * WaitForNFCTapActivity. pendingAction and keyboardVisible are fields because they must last from
 * the click and layout callback until onActivityResult runs.
 */
package com.telrovia.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.NFC.NfcTag;
import com.telrovia.NFC.NtagLocker;
import com.telrovia.demo.R;
import com.telrovia.demo.TopicActivity;
import com.telrovia.demo.ViewFolderActivity;
import com.telrovia.demo.WaitForNFCTapActivity;
import com.telrovia.util.PasswordDialog;
import com.telrovia.util.TagAccessCommand;

public class NtagPasswordFragment extends BaseNfcFragment {
	private View contentView = null;
	
	private TextView statusText;
	private CheckBox lockWriteCheck;
	private CheckBox unlockWriteCheck;
	private RelativeLayout writeTagButton;




	private boolean radioChanged=false;
	private NfcTag tag;
    private TextView remarkText;
	private RelativeLayout rootLayout;
	private boolean keyboardVisible;
    private TagAccessCommand.Action pendingAction;
    private TextView helpText;
    private TextView modelText;
	/**
	 * Codes the last lock status shown: 0 write locked, 1 no lock, 2 CC file permanently locked, 3
	 * permanently locked, 4 error; only 0 and 1 lead to an action on click.
	 */
	private int modeIndex=0;
	private boolean readLocked;
	private boolean writeLocked;
	private NtagLocker.LockStatus lockState;



    /**
     * The number and title go into the argument bundle under "someInt" and "someTitle", which the
     * framework keeps when it re-creates the fragment; this class never reads them back.
     */
    public static NtagPasswordFragment newInstance(int num, String title) {
		NtagPasswordFragment fragment = new NtagPasswordFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("someInt", num);
		args.putString("someTitle", title);
		fragment.setArguments(args);

		return fragment;
	}

	@Override 	
	public void onDestroy() {  	
		super.onDestroy();  	

	}  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
		// Inflation and wiring happen once per instance; later calls return the same cached view
		// with its listeners already set.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.fragment_ntag_password, container, false);
            statusText=(TextView)contentView.findViewById(R.id.txtwrite);

			lockWriteCheck=(CheckBox) contentView.findViewById(R.id.rgLockW);
			unlockWriteCheck=(CheckBox) contentView.findViewById(R.id.rgUnlockW);
            remarkText=(TextView)contentView.findViewById(R.id.txtremark);
            helpText=(TextView)contentView.findViewById(R.id.txthelp);
            modelText=(TextView)contentView.findViewById(R.id.modelTxId);

            rootLayout=(RelativeLayout)contentView.findViewById(R.id.ntagpassowrdrootId);
            // Tracks whether the soft keyboard is open, so onActivityResult can close it after the
            // password dialog.
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    rootLayout.getWindowVisibleDisplayFrame(r);
                    int screenHeight = rootLayout.getRootView().getHeight();

                    // r.bottom is the position above soft keypad or device button.
                    // if keypad is shown, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - r.bottom;


                    if (keypadHeight > screenHeight * 0.15) { // keypad takes more than 15% of the screen
                        keyboardVisible = true;
                    }
                    else {
                        keyboardVisible = false;
                    }
                }
            });


			writeTagButton=(RelativeLayout)contentView.findViewById(R.id.btnWriteTag);
			writeTagButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// onNfcResult stores the tag even before the views exist, so this is null only
					// when no tag has been delivered or the last one delivered was null.
					if(tag==null){
						Toast.makeText(getActivity(), "No read tag information !", Toast.LENGTH_LONG).show();
						return;
					}
					boolean selected=false;
					
					// Reset on every click so an action from an earlier click cannot carry into
					// this dialog.
					pendingAction=TagAccessCommand.Action.UNDEFINED_ACTION;
					
					// Only the box shown for the current mode is tested: mode 0 offers unlock
					// write and mode 1 lock write, and an unchecked box leaves selected false.
					switch(modeIndex){
						case 0:
							if(unlockWriteCheck.isChecked()==true){
								pendingAction=TagAccessCommand.Action.UNLOCK_WRITE_ACCESS;
								selected=true;
							}
							break;

						case 1:
							if(lockWriteCheck.isChecked()==true){
								pendingAction=TagAccessCommand.Action.LOCK_WRITE_ACCESS;
								selected=true;
							}
							break;
						// Modes 2 to 4 hide the button, but if this is reached, the toast is
						// followed by the "No selection found" toast because selected stays false.
						default:							
							Toast.makeText(getActivity(), "Invalid, tag cannot write !", Toast.LENGTH_SHORT).show();
							break;
					}
					
					if(selected==true){
						PasswordDialog dialog = PasswordDialog.newInstance(getString(R.string.pw_title), getString(R.string.pw_writemsg), getString(R.string.pw_button_ok), getString(R.string.pw_button_cancel));
						// Request code 2 routes the dialog's answer to the case 2 branch of
						// onActivityResult.
						dialog.setTargetFragment(NtagPasswordFragment.this, 2);
				        dialog.show(getFragmentManager(), "dialog");
					}else{
						Toast.makeText(getActivity(), "No selection found !", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			
		}
		
		return contentView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		switch (requestCode) {
		case 2:
			// Make sure the request was successful
			if (resultCode == 101) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput flips the keyboard state, so it is called only when the layout
				// listener saw the keyboard open, where the toggle closes it.
				if(keyboardVisible==true)
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);	

				boolean passwordEntered=data.getBooleanExtra("PasswordState", false);
				if(passwordEntered==true){
					
					
					Intent intent = new Intent(getActivity(),WaitForNFCTapActivity.class);
					
					intent.putExtra("WAIT_FOR_TAP_ACTION",pendingAction);
					// The same entered password is sent under both "password" and "rightAccess".
					intent.putExtra("password",data.getStringExtra("password").toString());
					intent.putExtra("rightAccess",data.getStringExtra("password").toString());
					// Request code 102 has no case in this switch, so the tap activity's result is
					// not handled here.
					startActivityForResult(intent, 102);	

				}
				
				
				
				
			}
			break;
	
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
      	

		// Applies a tag read before this screen existed; onCreateView has already set contentView
		// by now, so onNfcResult does not stop early on it.
		NfcTag info=NFCApplication.getInstance().getCurrentTag();
		if(info!=null)
			onNfcResult(info);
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	    super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public void onNfcResult(NfcTag info) {
		// The tag is kept before the view check so a later click can still use it.
		tag=info;
		if(contentView==null||info==null)
			return;
		// Both boxes are unchecked and hidden first so state from the previous tag never shows
		// through; each case then reveals at most one.
		lockWriteCheck.setChecked(false);
		unlockWriteCheck.setChecked(false);

		lockWriteCheck.setVisibility(View.GONE);
		unlockWriteCheck.setVisibility(View.GONE);

		readLocked=false;
		writeLocked=false;

		// Switching on a null status would throw NullPointerException; a status without a case
		// below leaves both boxes hidden and keeps modeIndex and the button as they were.
		lockState=info.getNtagOperations().getLockStatus();

		switch(lockState){

			case NO_LOCK:
				modeIndex=1;
				statusText.setText("No lock");

				unlockWriteCheck.setVisibility(View.GONE);
				lockWriteCheck.setVisibility(View.VISIBLE);
				writeTagButton.setVisibility(View.VISIBLE);

				remarkText.setText("Open Tag");
				helpText.setText("* Select lock write to lock all write access");
				break;


			case WRITE_LOCKED:
				lockWriteCheck.setVisibility(View.GONE);
				unlockWriteCheck.setVisibility(View.VISIBLE);
				writeTagButton.setVisibility(View.VISIBLE);

				modeIndex=0;
				statusText.setText("Locked");
				remarkText.setText("Write locked Tag");
				helpText.setText("* Select unlock write to open access in write");
				break;



			case PERMANENT_LOCKED:
				statusText.setText("Locked");
				// A permanent lock hides the button altogether, so no action can be started for
				// this tag.
				modeIndex=3;
				writeTagButton.setVisibility(View.GONE);

				unlockWriteCheck.setVisibility(View.GONE);
				lockWriteCheck.setVisibility(View.GONE);
				remarkText.setText("Permanent locked Tag");
				helpText.setText("* This tag has been permanently locked in write\n* It cannot unlock write access.");
				break;

			case CC_PERMANENT_LOCKED:
				modeIndex=2;
				statusText.setText("Locked");
				writeTagButton.setVisibility(View.GONE);

				unlockWriteCheck.setVisibility(View.GONE);
				lockWriteCheck.setVisibility(View.GONE);
				remarkText.setText("Permanent locked Tag");
				helpText.setText("* This tag has been permanently locked CC file.\n* It cannot unlock write access.");
				break;

			case ERROR_STATUS:
				modeIndex=4;

				writeTagButton.setVisibility(View.GONE);

				lockWriteCheck.setVisibility(View.GONE);
				unlockWriteCheck.setVisibility(View.GONE);
				statusText.setText("Error");

				remarkText.setText("Unknown Tag");
				helpText.setText("* Some error in detecting the tag, Please tap agian to read again!");

				break;


		}


	}

	public void setEnabledState(boolean status){
		// Controls whether this fragment contributes to the options menu, so the handlers below
		// fire only while it is enabled.
		setHasOptionsMenu(status);

	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
	    switch ( item.getItemId() )
	    {
	    
	    case R.id.close_program:
	    	getActivity().finish();
	    	break;
		case R.id.question:
			Intent intent = new Intent(getContext(),TopicActivity.class);
			intent.putExtra("TEXTID", R.string.password_nxp_management_page);
			startActivity(intent);
			break;
			case R.id.open_folder:
			// A true isReady() shows a toast instead of opening the folder view.
			if(NFCApplication.getInstance().isReady())
				Toast.makeText(getContext(), "Only support Pro version !", Toast.LENGTH_LONG).show();
			else
				startActivity(new Intent(getContext(),ViewFolderActivity.class));
			break;

	    }
	    return super.onOptionsItemSelected(item);
	}

	
}
