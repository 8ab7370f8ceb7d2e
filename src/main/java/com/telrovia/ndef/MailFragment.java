/*
 * Edits a mail record made of address, subject and body fields. It uses a full layout or a mini
 * layout, which adds a delete button that removes this fragment from the host by recordId. Both
 * layouts offer a contact picker. onActivityResult loads the chosen contact through ContactReader,
 * sends its display name to the text fragment whose id is derived from recordId, and fills in the
 * address, asking the user to choose among several emails. A record passed to newInstance waits in
 * pendingRecord until onResume shows it, and buildRecord validates the three fields and returns a
 * MailRecord or null.
 */
package com.telrovia.ndef;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.telrovia.demo.EditMessageActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.SelectMessageTypeActivity;
import com.telrovia.util.ContactReader;

import java.util.List;

public class MailFragment extends NdefFragmentBase implements  AdapterView.OnItemSelectedListener {
	
	/**
	 * Also used to name the matching text fragment in onActivityResult, so its form must suit the
	 * parse done there.
	 */
	private String recordId;
	/**
	 * Copies of the values last shown or built; buildRecord always re-reads the fields on screen.
	 */
	private String contactAddress, subject, message;	
	
	/**
	 * Set in onAttach from the host's type; whichever doesn't match stays null, and every use
	 * checks for null.
	 */
	SelectMessageTypeActivity selectActivity;
	EditMessageActivity editActivity;	
	public Uri contactUri;
	
    /**
     * The record is shown in onResume, once the views exist. miniMode and recordId are also kept
     * in the arguments, so a fragment recreated by the system gets them back.
     */
    public static MailFragment newInstance(MailRecord mailRecord, boolean enabled, boolean miniMode, String recordId) {
    	
    	MailFragment fragment = new MailFragment();
    	Bundle args = new Bundle();
    	args.putBoolean("miniMode", miniMode);
    	args.putString("recordId", recordId);
    	fragment.setArguments(args);
    	fragment.setMiniMode(miniMode);
    	fragment.setRecordId(recordId);
    	
    	fragment.setPendingRecord(mailRecord);
        fragment.setEnabled(enabled);
        
        return fragment;
        
    }
    
    /**
     * No arguments are attached, so the fragment keeps miniMode false and recordId null, even
     * after recreation.
     */
    public static MailFragment newEmptyInstance(boolean enabled) {
    	
    	MailFragment fragment = new MailFragment();
    	fragment.setPendingRecord(null);
        fragment.setEnabled(enabled);
        
        return fragment;
        
    }	
    
    private View rootView = null;
    MailRecord pendingRecord = null; 

    private boolean miniMode;
    
    /**
     * Replaced by loadContact for every picked contact; readContactName returns null while it is
     * still null.
     */
    ContactReader contactLookup = null;
	
	public MailFragment() {
		
		this.miniMode = false;
		
	}
	
    public static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }    
	
	@Override
	public View 
    onCreateView(LayoutInflater inflater, ViewGroup container,
       Bundle savedInstanceState) { 
		
		if (!this.miniMode) {
		
			rootView = inflater.inflate(R.layout.fragment_ndef_mail, container, false);
	
		    final ImageButton importemail = (ImageButton) rootView.findViewById(R.id.importemail);
	        
	        importemail.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	// Both layouts start the same pick under request code 1, the only code
	            	// onActivityResult acts on.
	            	startActivityForResult(new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI), 1);			            	
	            }
	        });
	        
		} else {
	
			rootView = inflater.inflate(R.layout.fragment_ndef_mail_mini, container, false);	
			
	        ImageButton fragmentDeleteBtn = (ImageButton) rootView.findViewById(R.id.mailfragmentdelete); 
	        
	        fragmentDeleteBtn.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    
			    	// Both hosts are tried, so removal works under either activity.
			    	if (selectActivity != null)
			    		selectActivity.removeFragment(recordId);
			    	
			    	if (editActivity != null)
			    		editActivity.removeFragmentByTag(recordId);
			    	
			    }
			        });	        
	        
	        
	        final ImageButton importemail = (ImageButton) rootView.findViewById(R.id.importemail);
	        
	        importemail.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	            	startActivityForResult(new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI), 1);			            	
	            }
	        });
	        
		
		}
		
	    return rootView;
	    
	} 	
	
	
	@Override
	public void onActivityResult (int  requestCode,int  resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		
		case 1 : {

			// A cancelled pick changes nothing. Order matters: loadContact must run before
			// readContactName and getEmails, because both use contactLookup.
			if (resultCode == Activity.RESULT_OK) {
					
				contactUri = data.getData();
				
				loadContact(data.getData(),getActivity().getContentResolver());
								
				String name =  readContactName();
				
				// A fragment from newEmptyInstance has no recordId and skips sending the name.
				if (recordId != null) {
					
					// The text after the first 19 characters of recordId must parse as an int, or
					// parseInt throws; the target is the number one lower. For example, if that
					// text is "3", the name goes to NDEFSimpleMsgTextsp2.
					String selName = "NDEFSimpleMsgTextsp" + String.valueOf(Integer.parseInt(recordId.substring(19))-1);
					
					// The name may be null when the contact has none; it is passed on as is.
					if (selectActivity != null)
						selectActivity.setFragmentValue (selName, name);
					
					if (editActivity != null)
						editActivity.setFragmentText(selName, name);
					
				}
				
				// Each entry is used as a pair, with the type code at index 0 and the address at
				// index 1. A null or empty list leaves the address field unchanged.
				final List<String []> emails = contactLookup.getEmails(contactLookup.getContactId());
				
				if (emails != null && emails.size() != 0) {
					
					if (emails.size() == 1) {						
																
						// A lone address is written straight into the field, without a dialog.
						String[] values = emails.get(0);
    	    	    
						((EditText) rootView.findViewById(R.id.contactEtId)).setText(values[1]);
														
					} else {
						
						String [] sequence = new String[emails.size()];
					
						String [] pair ;

						for (int k = 0; k < emails.size(); k++) {
						
							pair = emails.get(k);
							
							// Same labels as in ContactRecordFragment: "1" Home, "2" Work, "3"
							// Other, "4" Mobile, and null or any other code Custom.
							if (pair[0] == null)
								pair[0] = "Custom email";
							else 
								if (pair[0].equals("1"))
									pair[0] =  "Home email";
								else
									if (pair[0].equals("2"))
										pair[0] = "Work email";
									else
										if (pair[0].equals("3"))
											pair[0] = "Other email";
										else
											if (pair[0].equals("4"))
												pair[0] =  "Mobile email";
											else
												pair[0] =  "Custom email";
							
							sequence[k] = pair[0] + " - " + pair[1];
					
						}
						
					    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle("Select email address :");
									 
						// The clicked index equals the list index, so the address is read back
						// from emails, not from the label text.
						builder.setItems(sequence, new DialogInterface.OnClickListener() {
						   	public void onClick(DialogInterface dialog, int item) {
						   	    String[] values = emails.get(item);
						   	       
						   	    ((EditText) rootView.findViewById(R.id.contactEtId)).setText(values[1]);
		    	    	    
						   	}
						});
							      	
						AlertDialog alertDialog = builder.create();
									
						alertDialog.show();	
																	
					}
										
						
				}					
													
			}				
		}				
		
		// Case 1 falls through into this empty branch; for other codes, only the superclass call
		// runs.
		default :;
		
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
    
    public void loadContact(Uri uri, ContentResolver contentResolver) {
        contactLookup = new ContactReader(uri, contentResolver);
    }		
	
	@Override 
	public void 
	   onCreate(Bundle savedInstanceState) { 
		
		super.onCreate(savedInstanceState);
		// Restores the values newInstance put into the arguments, before onCreateView picks the
		// layout from miniMode.
		if (getArguments() != null) {
			setMiniMode(getArguments().getBoolean("miniMode"));
			setRecordId(getArguments().getString("recordId"));
		}
		
		
		// Only the full-size fragment calls setHasOptionsMenu(true). miniMode has to be set before onCreate, as
		// the factory does.
		if (!this.miniMode)
			this.setHasOptionsMenu(true);
		
		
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
	
    public void setPendingRecord(MailRecord pendingRecord) {
    	this.pendingRecord = pendingRecord;
    }
    
	/**
	 * Precondition: rootView must exist and record must be a MailRecord, or this throws. onResume
	 * meets the first condition because it runs after onCreateView.
	 */
	public void showRecord(NdefRecordBase record) {		
		
			((EditText) rootView.findViewById(R.id.contactEtId)).setText(((MailRecord)record).getAddress());
			contactAddress = ((MailRecord)record).getAddress();
			((EditText) rootView.findViewById(R.id.subjectEtId)).setText(((MailRecord)record).getSubject());
			subject = ((MailRecord)record).getSubject();
			((EditText) rootView.findViewById(R.id.mailmsgEtId)).setText(((MailRecord)record).getBody());
			message = ((MailRecord)record).getBody();
		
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
								.setMessage("Android native support Mail record. System open default mail application and compose email with contents").setPositiveButton("Cancel",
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
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
	}    	

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	@Override
	public NdefRecordBase buildRecord() {
		
		contactAddress = ((EditText) rootView.findViewById(R.id.contactEtId)).getText().toString();
		
		subject = ((EditText) rootView.findViewById(R.id.subjectEtId)).getText().toString();
		
		message = ((EditText) rootView.findViewById(R.id.mailmsgEtId)).getText().toString();
				
		// The address must match Patterns.EMAIL_ADDRESS, and subject and body must both be
		// non-empty; an empty body alone makes the result null.
		if (!isValidEmail(contactAddress) || subject.isEmpty() || message.isEmpty())
		
		return null;
		
		// The record is built from the views again, which hold the same text just checked.
		return new MailRecord( ((EditText) rootView.findViewById(R.id.contactEtId)).getText().toString(), ((EditText) rootView.findViewById(R.id.subjectEtId)).getText().toString(), ((EditText) rootView.findViewById(R.id.mailmsgEtId)).getText().toString());
	    
	}

	public void setRecordId(String recordId) {
		
		this.recordId= recordId;
		
	}
	
	public void setMiniMode(boolean miniMode) {
		
		this.miniMode = miniMode;
		
	}
	
	public String  readContactName() {
		
		
		String name;
				
		if (contactLookup != null) {
				
			// Null is returned when no contact is loaded or the name is empty or missing, so
			// callers must accept null.
			name =  contactLookup.getDisplayName(contactLookup.getContactId());
			
			if (name != null && !name.isEmpty())
				return name;
			
		}
		
		return null;		
		
	}
	
	@Override 
	public void 
	   onDestroyView() { 
		
	      super.onDestroyView();
	      
	      
	} 	
	
	@Override
	public void onResume() { 
		super.onResume();		
		// Shown once and then cleared, so later resumes keep the user's edits.
		if (pendingRecord != null) {			
			showRecord(pendingRecord);
			pendingRecord = null;
		}
	}	
	


	
	 	
}
