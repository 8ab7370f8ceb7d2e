/*
 * Edits a two-record message: a text record with a person's name, and a mail record with address,
 * subject and body. The import button opens the system contact picker. onActivityResult then loads
 * the picked contact into a ContactReader held in contactLookup, copies its display name into the
 * name field and fills in the address, asking the user to choose when the contact has several
 * emails. buildRecords reads all four fields, validates them, and returns the text record followed
 * by the mail record, or null.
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
import android.widget.EditText;
import android.widget.ImageButton;

import com.telrovia.demo.R;
import com.telrovia.util.ContactReader;

import java.util.ArrayList;
import java.util.List;

public class ContactRecordFragment extends NdefFragmentBase {
	
    /**
     * Sets only the enabled flag and attaches no arguments bundle, so nothing here is restored
     * when the system recreates the fragment.
     */
    public static ContactRecordFragment newInstance(boolean enabled) {
    	
    	ContactRecordFragment fragment = new ContactRecordFragment();
        fragment.setEnabled(enabled);
        
        return fragment;
        
    }
	
	/**
	 * Set from the picker result; it is the same URI that onActivityResult hands to loadContact.
	 */
	public Uri contactUri;
	private EditText nameField, contactField, subjectField, messageField;
    private View rootView = null;

    /**
     * Created anew by loadContact for each picked contact and null until the first pick, which is
     * why fillNameFromContact checks it.
     */
    ContactReader contactLookup = null;
	
	public ContactRecordFragment() {
						
	}
	
	@Override
	public View 
    onCreateView(LayoutInflater inflater, ViewGroup container,
       Bundle savedInstanceState) { 
		

		rootView = inflater.inflate(R.layout.fragment_ndef_mailcontact, container, false);
		
		contactField = (EditText) rootView.findViewById(R.id.contactEtId);
		nameField = (EditText) rootView.findViewById(R.id.edtxtphonename);
		subjectField = (EditText) rootView.findViewById(R.id.subjectEtId);
	    messageField = (EditText) rootView.findViewById(R.id.mailmsgEtId);

	    ImageButton importemail = (ImageButton) rootView.findViewById(R.id.importemail);
        importemail.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View view) {
        		// Request code 1 is the only code onActivityResult acts on; the picked contact
        		// arrives there as the result's data URI.
        		startActivityForResult(new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI), 1);		
            }
        });
        		
        return rootView;	        	
	      
		
	} 	
	
	@Override
	public void onActivityResult (int  requestCode,int  resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		
		case 1 : {

			// A cancelled pick leaves every field untouched. Order matters here: loadContact must
			// run before fillNameFromContact and getEmails, because both read contactLookup.
			if (resultCode == Activity.RESULT_OK) {
				
				contactUri = data.getData();
																					  
				loadContact(data.getData(),getActivity().getContentResolver());		
				
				fillNameFromContact();
						
				// Each entry is used as a pair, with a type code at index 0 and the address at
				// index 1. A null or empty list leaves the address field as it was.
				final List<String []> emails = contactLookup.getEmails(contactLookup.getContactId());
						
				if (emails != null && emails.size() != 0) {
					
					// A single address is filled in directly, without a dialog.
					if (emails.size() == 1) {
																
						String[] values = emails.get(0);
											
						contactField.setText(values[1]);
															
					} else {
							
						String [] sequence = new String[emails.size()];
						
						String [] pair ;
	
						for (int k = 0; k < emails.size(); k++) {
							
							pair = emails.get(k);
							
							// Replaces the type code in place with a label. For example, a pair
							// with code "2" becomes the item "Work email - " followed by its
							// address. A null or unknown code gives "Custom email".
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
					    // from emails rather than parsed out of the label text.
					    builder.setItems(sequence, new DialogInterface.OnClickListener() {
					    	public void onClick(DialogInterface dialog, int item) {
					    	    String[] values = emails.get(item);
					    	    contactField.setText(values[1]);
					    	}
					    });
								// Create the AlertDialog and show it			
					    AlertDialog alertDialog = builder.create();
										
					    alertDialog.show();	
																		
					}
											
							
				}
														
			}				
		}				
			
		// Case 1 falls through into this empty branch; for other request codes, only the
		// superclass call above runs.
		default :;
			
		}
		
		
			
	}
	
    public void loadContact(Uri uri, ContentResolver contentResolver) {
        contactLookup = new ContactReader(uri, contentResolver);
    }	
	
	
	@Override 
	public void 
	   onCreate(Bundle savedInstanceState) { 
	      super.onCreate(savedInstanceState);
	      
		  // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		  // fragment.
		  this.setHasOptionsMenu(true);
		  
	      
	      
	} 
	
	@Override
	public void 
	   onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	   super.onCreateOptionsMenu(menu, inflater);  
	   
	   // findItem returns null when the host's menu has no such item, hence the null checks before
	   // changing visibility.
	   MenuItem action_done = menu.findItem(R.id.action_done);
       MenuItem question = menu.findItem(R.id.question);       
       
       if (action_done != null)
       	action_done.setVisible(true);
       
       if (question != null)
        	question.setVisible(true);
	   
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			
		// After the help dialog is shown, control falls through to default, and the return value
		// comes from the superclass.
		case R.id.question:			
			
			  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
			  builder.setCancelable(true)
								.setTitle("Help")
								.setMessage("It consists of Text record and Mail record. Search from mobile contacts and fill Text record with name.") .setPositiveButton("Cancel",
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
	
    /**
     * Null or empty input is rejected before the pattern is applied.
     */
    public static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }       	
	
	public List<NdefRecordBase> buildRecords() {
		
		String name,address, subject, msg ;
		
		List<NdefRecordBase> records = new ArrayList<NdefRecordBase>();
		
		name = nameField.getText().toString();
		
		address = contactField.getText().toString();
		
		subject = subjectField.getText().toString();
		
		msg = messageField.getText().toString();
		
		// All four fields are required; any empty one makes the whole result null rather than a
		// partial list.
		if (name.equals("") || address.equals("") || subject.equals("") || msg.equals("")) {
		       
			records = null;
			
			return records;
			
		}
		
		if (!isValidEmail(contactField.getText().toString())) {			
			
			records = null;
			
			return records;
			
		}
		
		// Fixed order: the text record with the name first, then the mail record.
		records.add(new TextMessage(nameField.getText().toString()));		
		records.add(new MailRecord(contactField.getText().toString(), subjectField.getText().toString(), messageField.getText().toString()));
		
		return records;
	
    
    
	}

	@Override
	public NdefRecordBase buildRecord() {
		
		// This fragment produces its records through buildRecords; the single-record form gives
		// null.
		return null;
		
	}

	public void fillNameFromContact()  {
		
		String name;
						
		if (contactLookup != null) {
				
			name =  contactLookup.getDisplayName(contactLookup.getContactId());
						
			// An empty or missing display name keeps whatever name the user has already typed.
			if (name != null && !name.isEmpty()) {
										
				nameField.setText("" + name);
										
			}		
				
		
		}
		
	}

}
