/*
 * Lets the user enter a contact name and phone number, typed or taken from the system contact
 * picker, and turns them into a text record followed by a phone record. A pick returns through
 * onActivityResult with request code 1, which builds a ContactReader for the picked URI and then
 * fills the name and the number from it. When the contact has several numbers, a dialog lists them
 * by type and the choice reaches the number field later. Request code 2 fills the fields from the
 * "bnumber" and "bname" extras. Field writes need onCreateView to have run.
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
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class PhoneContactFragment extends NdefFragmentBase {
    /**
     * Bound in onCreateView; setNameFromContact, pickPhoneNumber and buildRecords use these
     * without null checks, so they need the view to exist.
     */
    private EditText nameEdit;
    private EditText phoneEdit;
    ImageButton importPhoneButton;
    ImageButton importCallLogButton;
    private View rootView=null;
    /**
     * Set only through setRecord; newInstance stores null here.
     */
    EmptyRecord pendingRecord=null;
    /**
     * Null until a contact is picked; setNameFromContact and pickPhoneNumber do nothing while it
     * is null. Each pick replaces it.
     */
    ContactReader contactQuery=null;
    /**
     * URI of the last contact picked, stored on a RESULT_OK result for request code 1.
     */
    public Uri contactUri;

    /**
     * Builds the fragment with a null pending record; the enabled flag goes to the base class
     * through setEnabled.
     */
    public static PhoneContactFragment newInstance(boolean enabled) {
        PhoneContactFragment fragment = new PhoneContactFragment();
        // The cast makes the null argument bind to setRecord(EmptyRecord).
        fragment.setRecord((EmptyRecord) null);
        fragment.setEnabled(enabled);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_ndef_phonecontact, container, false);
        phoneEdit = (EditText) rootView.findViewById(R.id.edtxtphonenum);
        nameEdit  = (EditText) rootView.findViewById(R.id.edtxtphonename);

        importPhoneButton = (ImageButton) rootView.findViewById(R.id.importPhone);
        importPhoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the system contact picker; request code 1 is the code onActivityResult
                // answers with a contact lookup.
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(i, 1);
            }
        });


        importCallLogButton = (ImageButton) rootView.findViewById(R.id.importCallLog);
        importCallLogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // INVISIBLE hides the call-log button but keeps its space in the layout, unlike GONE.
        importCallLogButton.setVisibility(View.INVISIBLE);

        return rootView;
    }

    /**
     * Dispatches on the request code; a result other than RESULT_OK, or any other request code,
     * leaves the fields unchanged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras;
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    contactUri = data.getData();
                    // The reader must be built first: setNameFromContact and pickPhoneNumber both
                    // read contactQuery and would otherwise use the previous contact, or do
                    // nothing.
                    initContactQuery(data.getData(), getActivity().getContentResolver());
                    setNameFromContact();
                    // May only show a chooser dialog, so the number field can still be unchanged
                    // when this method returns.
                    pickPhoneNumber();

                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    extras = data.getExtras();
                    // The number is required: without it the name is ignored too. A name of
                    // "unknown" or "Unknown" is not copied, so a result with bname "Unknown" fills
                    // only the number; other spellings such as "UNKNOWN" are copied.
                    String senderNumber = extras.getString("bnumber");
                    String senderName = extras.getString("bname");
                    if (senderNumber != null) {
                        phoneEdit.setText(senderNumber);
                        if (senderName != null && ((!senderName.equals("unknown")) && (!senderName.equals("Unknown")))) {
                            nameEdit.setText(senderName);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Replaces any earlier reader, so later lookups refer to this URI.
     */
    public void initContactQuery(Uri contactUri, ContentResolver contentResolver) {
        contactQuery = new ContactReader(contactUri, contentResolver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the host does not call onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Either item may be absent from the menu the host inflated, so each is checked for null
        // before it is shown.
        MenuItem doneMenu = menu.findItem(R.id.action_done);
        MenuItem questionMenu = menu.findItem(R.id.question);
        if (doneMenu != null)
            doneMenu.setVisible(true);
        if (questionMenu != null)
            questionMenu.setVisible(true);
    }

    public void setRecord(EmptyRecord record) {
        pendingRecord=record;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled here; every item, including that one, is still passed to
        // the superclass, whose result is returned.
        switch (item.getItemId()) {
            case R.id.question:
                android.support.v7.app.AlertDialog.Builder builder = new  android.support.v7.app.AlertDialog.Builder(getContext());
                builder.setCancelable(true).setTitle("Help");

                // The positive button is labelled Cancel and cancels the dialog, so it only closes
                // the help.
                builder.setMessage("It consists of Text record and Phone record. Search contacts and fill in Text record with name. Phone record for action dial")
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // Create and show the dialog
                builder.create().show();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the contact id, then its display name; a null or empty name leaves the name field
     * as it was.
     */
    public void setNameFromContact()
    {
        if(contactQuery!=null)
        {
            String contactId= contactQuery.getContactId();
            String name = contactQuery.getDisplayName(contactId);

            if(name != null && (!name.isEmpty())) {
                nameEdit.setText(name);
            }
        }
    }

    /**
     * Each entry of getPhones is read as a pair: index 0 the type code as a string, index 1 the
     * number. One entry is written straight to the number field; several are labelled,
     * deduplicated and, if more than one label remains, offered in a dialog.
     */
    public  void pickPhoneNumber()
    {
        if(contactQuery!=null)
        {
                // A one-element array so the dialog listener, an anonymous class, can write the
                // picked number from inside onClick.
                final String pickedNumber[] = {null};
                    String contactId= contactQuery.getContactId();
                    List<String[]> phoneList = contactQuery.getPhones(contactId);

                    if(phoneList!=null)
                    {
                        if(phoneList.size()>0)
                        {

                            if(phoneList.size()==1) {
                                pickedNumber[0] = phoneList.get(0)[1];
                                phoneEdit.setText(pickedNumber[0]);
                            }
                            else
                            {
                                // Same order as phoneList: label i comes from entry i, in the form
                                // "type -number".
                                String[] phoneTypeAndNumbers=new String[phoneList.size()];
                                for(int i=0;i<phoneList.size();i++)
                                {
                                    String []pn=phoneList.get(i);
                                    String ptype=pn[0];
                                    String pnumber=pn[1];

                                    // Types outside "1" to "20", such as custom "0",
                                    // are labelled "Custom".
                                    switch (ptype)
                                    {

                                        case "1":
                                            phoneTypeAndNumbers[i]="Home -" + pnumber;
                                            break;
                                        case "2":
                                            phoneTypeAndNumbers[i]="Mobile -" + pnumber;
                                            break;
                                        case "3":
                                            phoneTypeAndNumbers[i]="Work -" + pnumber;
                                            break;
                                        case "4":
                                            phoneTypeAndNumbers[i]="Work fax -" + pnumber;
                                            break;
                                        case "5":
                                            phoneTypeAndNumbers[i]="Home fax -" + pnumber;
                                            break;
                                        case "6":
                                            phoneTypeAndNumbers[i]="Pager -" + pnumber;
                                            break;
                                        case "7":
                                            phoneTypeAndNumbers[i]="Other -" + pnumber;
                                            break;
                                        case "8":
                                            phoneTypeAndNumbers[i]="Call back -" + pnumber;
                                            break;
                                        case "9":
                                            phoneTypeAndNumbers[i]="Car -" + pnumber;
                                            break;
                                        case "10":
                                            phoneTypeAndNumbers[i]="Company main -" + pnumber;
                                            break;
                                        case "11":
                                            phoneTypeAndNumbers[i]="ISDN -" + pnumber;
                                            break;
                                        case "12":
                                            phoneTypeAndNumbers[i]="Main -" + pnumber;
                                            break;
                                        case "13":
                                            phoneTypeAndNumbers[i]="Other fax -" + pnumber;
                                            break;
                                        case "14":
                                            phoneTypeAndNumbers[i]="Radio -" + pnumber;
                                            break;
                                        case "15":
                                            phoneTypeAndNumbers[i]="Telex -" + pnumber;
                                            break;
                                        case "16":
                                            phoneTypeAndNumbers[i]="TTD -" + pnumber;
                                            break;
                                        case "17":
                                            phoneTypeAndNumbers[i]="Work mobile -" + pnumber;
                                            break;
                                        case "18":
                                            phoneTypeAndNumbers[i]="Work pager-" + pnumber;
                                            break;
                                        case "19":
                                            phoneTypeAndNumbers[i]="Assitant -" + pnumber;
                                            break;
                                        case "20":
                                            phoneTypeAndNumbers[i]="MMS -" + pnumber;
                                            break;
                                        default:
                                            phoneTypeAndNumbers[i]="Custom -" + pnumber;
                                            break;
                                    }
                                }

                                // LinkedHashSet drops repeated labels but keeps first-seen order.
                                // Example: two entries both labelled "Mobile -5551234" collapse to
                                // one item, so no dialog is shown.
                                List<String> labelList=Arrays.asList(phoneTypeAndNumbers);
                                LinkedHashSet<String> set = new LinkedHashSet<String>(labelList);
                                List<String> uList = new ArrayList<String>(set);
                                final String[] items=uList.toArray(new String[uList.size()]);



                                if(items.length==1)
                                {
                                    // Takes the text after the first hyphen. Labels put their only
                                    // hyphen right after the type, so "Home -555-1234" gives
                                    // "555-1234" and numbers with hyphens survive.
                                    pickedNumber[0] =items[0].substring(items[0].indexOf("-")+1);
                                    if(pickedNumber[0]!=null &&(!pickedNumber[0].isEmpty()))
                                        phoneEdit.setText(pickedNumber[0]);

                                }
                                else
                                {
                                    // The dialog is asynchronous: the number field changes only
                                    // when an item is tapped, and stays unchanged if the dialog is
                                    // dismissed.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle("Select :");
                                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // which is the tapped row's index in items, so it
                                            // follows the deduplicated order.
                                            pickedNumber[0] =items[which].substring(items[which].indexOf("-")+1);
                                            if(pickedNumber[0]!=null &&(!pickedNumber[0].isEmpty()))
                                                phoneEdit.setText(pickedNumber[0]);

                                        }
                                    });

                                    builder.create().show();
                                }
                            }
                        }
                    }

        }

    }

    /**
     * This fragment produces two records, so the single-record builder returns null and
     * buildRecords is the path that yields its output.
     */
    @Override
    public NdefRecordBase buildRecord() {
        return null;
    }

    /**
     * Returns null, not an empty list, when either field is empty; otherwise a list of exactly two
     * records, the name as a TextMessage first and the number as a PhoneRecord second.
     */
    public List<NdefRecordBase> buildRecords() {

        List<NdefRecordBase>records=new ArrayList<>();
        NdefRecordBase newRecord=null;

        // The check is on the exact empty string, so a field holding only spaces counts as filled.
        if(nameEdit.getText().toString().equals("") || phoneEdit.getText().toString().equals(""))
            records=null;
        else
        {
            newRecord=new TextMessage(nameEdit.getText().toString());
            records.add(newRecord);


            newRecord= new PhoneRecord(phoneEdit.getText().toString());
            records.add(newRecord);

        }

        return records;
    }



}
