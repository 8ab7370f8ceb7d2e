/*
 * Lets the user change read and write access to the current file on a type 4A tag, protected by a
 * password. onNfcResult reads the tag's NdefLockTable for the current file index and shows Locked
 * or No lock for read and write. From those two flags it picks one of four modes, each offering
 * two radio choices. A click turns modeIndex and the checked radio into pendingAction and opens a
 * PasswordDialog with request code 2. Once a password comes back with result 101, the action and
 * password go to WaitForNFCTapActivity, and keyboardVisible, kept by a layout listener, decides
 * whether the soft keyboard is closed first.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.NFC.NdefLockTable;
import com.telrovia.NFC.NfcTag;
import com.telrovia.demo.R;
import com.telrovia.demo.TopicActivity;
import com.telrovia.demo.ViewFolderActivity;
import com.telrovia.demo.WaitForNFCTapActivity;
import com.telrovia.util.PasswordDialog;
import com.telrovia.util.TagAccessCommand;

public class PasswordFragment extends BaseNfcFragment {
	private View contentView = null;
	
	private TextView readStatusText;
	private TextView writeStatusText;
	private RelativeLayout writeTagButton;

	private RadioGroup lockRadioGroup;
	private RadioButton lockReadRadio;
	private RadioButton lockWriteRadio;
	private RadioButton lockReadWriteRadio;
	private RadioButton unlockReadRadio;
	private RadioButton unlockWriteRadio;
	private RadioButton unlockReadWriteRadio;

	private boolean readLocked=false;
	private boolean writeLocked=false;
	private boolean radioChanged=false;
	/**
	 * Mode set by onNfcResult: 0 read and write locked, 1 only read locked, 2 only write locked, 3
	 * neither; the click handler has a case for each.
	 */
	private int modeIndex=0;
	private NfcTag readTag;
    private TextView remarkText;
	private RelativeLayout rootLayout;
	private boolean keyboardVisible;
    private TagAccessCommand.Action pendingAction;
    private TextView helpText;
    private TextView modelText;


    /**
     * The arguments go under "someInt" and "someTitle"; nothing in this class reads them.
     */
    public static PasswordFragment newInstance(int num, String title) {
		PasswordFragment fragment = new PasswordFragment();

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
		// Inflation and every listener are set up once per instance; later calls return the same
		// cached view.
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.fragment_password, container, false);
            readStatusText=(TextView)contentView.findViewById(R.id.txtread);
            writeStatusText=(TextView)contentView.findViewById(R.id.txtwrite);
            rootLayout=(RelativeLayout)contentView.findViewById(R.id.passwordrootId);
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

			lockRadioGroup=(RadioGroup)contentView.findViewById(R.id.radioGroup);
			lockRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged ( RadioGroup group, int checkedId){
					radioChanged=true;

				}	 
			});

			lockReadRadio=(RadioButton)contentView.findViewById(R.id.rgLockR);
			lockWriteRadio=(RadioButton)contentView.findViewById(R.id.rgLockW);
			lockReadWriteRadio=(RadioButton)contentView.findViewById(R.id.rgLockRnW);
			
			unlockReadRadio=(RadioButton)contentView.findViewById(R.id.rgUnlockR);
			unlockWriteRadio=(RadioButton)contentView.findViewById(R.id.rgUnlockW);
			unlockReadWriteRadio=(RadioButton)contentView.findViewById(R.id.rgUnlockRnW);
            remarkText=(TextView)contentView.findViewById(R.id.txtremark);
            helpText=(TextView)contentView.findViewById(R.id.txthelp);
			modelText=(TextView)contentView.findViewById(R.id.modelTxId);

			writeTagButton=(RelativeLayout)contentView.findViewById(R.id.btnWriteTag);
			writeTagButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// readTag is assigned before onNfcResult's type and table checks, so a tag
					// that fails them still passes this test while modeIndex and the radios hold
					// values from the last tag that passed.
					if(readTag==null){
						Toast.makeText(getActivity(), "No read tag information !", Toast.LENGTH_LONG).show();
						return;
					}
					boolean selected=false;
					
					pendingAction=TagAccessCommand.Action.UNDEFINED_ACTION;
					
					// Within each mode the first test wins, so the upper radio would decide if
					// both were checked; a mode whose two radios are unchecked leaves selected
					// false.
					switch(modeIndex){
						case 0:
							if(unlockReadWriteRadio.isChecked()==true){
								// Example: for a private tag, mode 0, unlock read and write gives
								// UNLOCK_READWRITE_ACESS, while unlock read alone gives
								// UNLOCK_READ_ACCESS, which the help text calls a change to Read
								// Only.
								pendingAction=TagAccessCommand.Action.UNLOCK_READWRITE_ACESS;
								selected=true;
							}else if(unlockReadRadio.isChecked()==true){
								pendingAction=TagAccessCommand.Action.UNLOCK_READ_ACCESS;
								selected=true;
							}
							break;
						case 1:
							if(unlockReadRadio.isChecked()==true){
								pendingAction=TagAccessCommand.Action.UNLOCK_READ_ACCESS;
								selected=true;
							}else if(lockWriteRadio.isChecked()==true){
								pendingAction=TagAccessCommand.Action.LOCK_WRITE_ACCESS;
								selected=true;
							}
							break;
						case 2:
							if(unlockWriteRadio.isChecked()==true){
								pendingAction=TagAccessCommand.Action.UNLOCK_WRITE_ACCESS;
								selected=true;
							}else if(lockReadRadio.isChecked()==true){
								pendingAction=TagAccessCommand.Action.LOCK_READ_ACCESS;
								selected=true;
							}
							break;
						case 3:
							if(lockWriteRadio.isChecked()==true){
								pendingAction=TagAccessCommand.Action.LOCK_WRITE_ACCESS;
								selected=true;
							}else if(lockReadWriteRadio.isChecked()==true){
								pendingAction=TagAccessCommand.Action.LOCK_READWRITE_ACESS;
								selected=true;
							}
							
							break;
							
					}
					
					if(selected==true){
						PasswordDialog dialog = PasswordDialog.newInstance(getString(R.string.pw_title), getString(R.string.pw_writemsg), getString(R.string.pw_button_ok), getString(R.string.pw_button_cancel));
						// Request code 2 routes the dialog's answer to the case 2 branch of
						// onActivityResult, where pendingAction still holds the value from this
						// click.
						dialog.setTargetFragment(PasswordFragment.this, 2);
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
				// Because toggleSoftInput flips the state, it is called only when the keyboard was
				// seen open.
				if(keyboardVisible==true)
					imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);	

				boolean passwordEntered=data.getBooleanExtra("PasswordState", false);
				if(passwordEntered==true){
					
					
					Intent intent = new Intent(getActivity(),WaitForNFCTapActivity.class);
					
					intent.putExtra("WAIT_FOR_TAP_ACTION",pendingAction);
					// Both extras carry the same entered password.
					intent.putExtra("password",data.getStringExtra("password").toString());
					intent.putExtra("rightAccess",data.getStringExtra("password").toString());
					// No case handles request code 102, so this fragment ignores the tap screen's
					// result.
					startActivityForResult(intent, 102);	

				}
				
				
				
				
			}
			break;
	
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
      	

		// Applies a tag read before this screen was created; onCreateView has set contentView by
		// this point, so onNfcResult does not return early on it.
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
		readTag=info;
		if(contentView==null||info==null)
			return;
		
		// A tag of any other type leaves the screen unchanged.
		if(info.getTagType()!=NfcTag.TagType.NFC_TAG_TYPE_4A)
			return;
		
		// A null table or a current file index of -1 stops here, leaving the view as it was.
		NdefLockTable table=(NdefLockTable) info.getLockTable();
		if(table==null)
			return;
		int fileIndex=info.getCurrentFileIndex();
		if(fileIndex==-1)
			return;

		

		
		// Any nonzero access value for the current file counts as locked; only zero counts as
		// open.
		if(table.getReadAccess(info.getCurrentFileIndex())!=0){
			readStatusText.setText("Locked");
			readLocked=true;
		}else{
			readStatusText.setText("No lock");
			readLocked=false;
		}

			
		if(table.getWriteAccess(info.getCurrentFileIndex())!=0){
			writeStatusText.setText("Locked");
			writeLocked=true;
		}else{
			writeStatusText.setText("No lock");
			writeLocked=false;
		}
		
		// The choice is cleared first so a radio checked for an earlier tag cannot stay checked when
		// it is shown again, e.g. lock write in both mode 1 and mode 3. Cleared through the group,
		// any radio can be picked again.
		lockRadioGroup.clearCheck();
		
		// All six radios are hidden, then the chosen mode reveals exactly two.
		lockReadRadio.setVisibility(View.GONE);
		lockWriteRadio.setVisibility(View.GONE);
		lockReadWriteRadio.setVisibility(View.GONE);
		unlockReadRadio.setVisibility(View.GONE);
		unlockWriteRadio.setVisibility(View.GONE);
		unlockReadWriteRadio.setVisibility(View.GONE);

		// Example: read locked with write open reaches the second branch, mode 1, which shows
		// unlock read and lock write.
		if(readLocked==true&&writeLocked==true){
			unlockReadWriteRadio.setVisibility(View.VISIBLE);
			unlockReadRadio.setVisibility(View.VISIBLE);
			remarkText.setText("Private Tag");
            helpText.setText("* Select unlock read and write change to Open tag\n\n* Select unlock read change to Read Only tag");
			modeIndex=0;

		}else if(readLocked==true&&writeLocked==false){
			unlockReadRadio.setVisibility(View.VISIBLE);
			lockWriteRadio.setVisibility(View.VISIBLE);	
			modeIndex=1;
			remarkText.setText("Write Only");
            helpText.setText("* Select unlock read change to Open tag\n\n* Select lock write change to Private tag");
		}else if(readLocked==false&&writeLocked==true){
			unlockWriteRadio.setVisibility(View.VISIBLE);
			lockReadRadio.setVisibility(View.VISIBLE);
			modeIndex=2;
			remarkText.setText("Read Only");
            helpText.setText("* Select lock read change to Private tag\n\n* Select unlock write change to Open tag");
		}else{
			lockWriteRadio.setVisibility(View.VISIBLE);
			lockReadWriteRadio.setVisibility(View.VISIBLE);
			modeIndex=3;
			remarkText.setText("Open Tag");
            helpText.setText("* Select lock write change to Read Only tag\n\n* Select lock read and write change to Private tag");
		}
		
	}

	public void setEnabledState(boolean status){
		// Toggles this fragment's options menu, so the item handlers below run only while it is
		// enabled.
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
			// The help page is chosen by the string id sent under "TEXTID".
			intent.putExtra("TEXTID", R.string.password_management_page);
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
	    // Handled items still reach the base call, and its result is returned.
	    return super.onOptionsItemSelected(item);
	}

	
}
