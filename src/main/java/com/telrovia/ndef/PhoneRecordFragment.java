/*
 * Edits the phone number of a name-and-number pair inside a SelectMessageTypeActivity or
 * EditMessageActivity host and builds a PhoneRecord from it. A picked or returned name goes to the
 * sibling text fragment, whose key is derived from messageKey, through the host stored in
 * onAttach. Numbers come from the contact picker (request 1), from "bnumber" and "bname" extras
 * (request 2) or from a query on a returned URI (request 5). A record set before the view exists
 * waits in pendingRecord until onResume. The compact layout adds a delete button that asks the
 * host to remove this fragment by messageKey.
 */
package com.telrovia.ndef;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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

import com.telrovia.demo.EditMessageActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.SelectMessageTypeActivity;
import com.telrovia.util.ContactReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class PhoneRecordFragment  extends NdefFragmentBase {
    /**
     * Waits here until onResume shows it, then is cleared.
     */
    PhoneRecord pendingRecord = null;
    /**
     * Chooses the layout in onCreateView; onCreate restores it from the arguments before that.
     */
    private boolean compactLayout=false;
    private View rootView=null;
    ContactReader contactQuery=null;
    public Uri contactUri;
    private String messageKey;
    /**
     * Set in onAttach according to the host's type; every use checks for null, so under a host of
     * neither type the name and delete actions do nothing.
     */
    SelectMessageTypeActivity typeActivity;
    EditMessageActivity editActivity;
    ImageButton importPhoneButton;
    ImageButton callLogButton;

    /**
     * messageKey names this fragment in the host. It is used both to remove the fragment and to
     * derive the sibling text field's key. compactLayout and messageKey are also kept in the
     * arguments, so a fragment recreated by the system gets them back.
     */
    public static PhoneRecordFragment newInstanceWithRecord(PhoneRecord record,boolean enabled,boolean compactLayout,String messageKey) {
        PhoneRecordFragment fragment = new PhoneRecordFragment();
        Bundle args = new Bundle();
        args.putBoolean("compactLayout", compactLayout);
        args.putString("messageKey", messageKey);
        fragment.setArguments(args);
        fragment.setCompactLayout(compactLayout);
        fragment.setRecord(record);
        fragment.setEnabled(enabled);
        fragment.setMessageKey(messageKey);
        return fragment;
    }


    /**
     * Sets no arguments, so onCreate keeps compactLayout false and messageKey null: the full
     * layout is used and no name is passed to a sibling.
     */
    public static PhoneRecordFragment newInstance(boolean enabled) {
        PhoneRecordFragment fragment = new PhoneRecordFragment();
        fragment.setRecord((PhoneRecord) null);
        fragment.setEnabled(enabled);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only the compact layout has a delete button, and only it is wired here.
        if(compactLayout) {
            rootView = inflater.inflate(R.layout.fragment_ndef_phone_mini, container, false);
            ImageButton delbtn=(ImageButton) rootView.findViewById(R.id.phonefragmentdelete);
            delbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks whichever host is attached to remove the fragment registered under
                    // messageKey.
                    if (typeActivity != null)
                        typeActivity.removeFragment(messageKey);
                    if (editActivity != null) {
                        editActivity.removeFragmentByTag(messageKey);
                    }
                }
            });
        }
        else
            rootView = inflater.inflate(R.layout.fragment_ndef_phone, container, false);

        importPhoneButton = (ImageButton) rootView.findViewById(R.id.importPhone);
        importPhoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Request code 1 is answered in onActivityResult with a contact lookup.
                startActivityForResult(i, 1);
            }
        });


        callLogButton = (ImageButton) rootView.findViewById(R.id.importCallLog);
        callLogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        // INVISIBLE hides the call-log button while keeping its space in the layout.
        callLogButton.setVisibility(View.INVISIBLE);
        return rootView;
    }

    /**
     * Handles three request codes; a result other than RESULT_OK, or any other code, changes
     * nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras;
        String fragmentTextKey;
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    contactUri = data.getData();
                    // The reader is built before pickPhoneNumber and readNameFromContact, both of
                    // which read contactQuery.
                    initContactQuery(data.getData(), getActivity().getContentResolver());
                    pickPhoneNumber();
                    // readName is null when the contact has no non-empty display name, and is
                    // passed on as is.
                    String readName=readNameFromContact();
                    if(messageKey!=null)
                    {
                        // messageKey must have more than 20 characters, with the rest an integer,
                        // or substring or parseInt throws. The sibling text key uses the number
                        // one lower: a key with "3" from index 20 gives iKey 3 and
                        // "NDEFSimpleMsgTextsp2".
                        int iKey = Integer.parseInt(messageKey.substring(20));

                        fragmentTextKey = "NDEFSimpleMsgTextsp" + String.valueOf(iKey -1);
                        // The same value is sent to whichever host is attached, through
                        // setFragmentValue or setFragmentText.
                        if(typeActivity!=null)
                            typeActivity.setFragmentValue(fragmentTextKey,readName);
                        if(editActivity!=null)
                            editActivity.setFragmentText(fragmentTextKey,readName);
                    }
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    extras = data.getExtras();
                    // Number and name are handled separately here: either can be applied without
                    // the other, and an empty name is skipped.
                    String senderNumber = extras.getString("bnumber");
                    String senderName = extras.getString("bname");
                    if (senderNumber != null) {
                        // The view is looked up from rootView rather than kept in a field, so this
                        // needs onCreateView to have run.
                        EditText numberEdit = (EditText) rootView.findViewById(R.id.edtxtphonenum);
                        numberEdit.setText(senderNumber);

                    }
                    if (senderName != null && (!senderName.equals(""))) {
                        if(messageKey!=null) {
                            int iKey = Integer.parseInt(messageKey.substring(20));

                            fragmentTextKey = "NDEFSimpleMsgTextsp" + String.valueOf(iKey -1);
                            if(typeActivity!=null)
                                typeActivity.setFragmentValue(fragmentTextKey,senderName);
                            if(editActivity!=null)
                                editActivity.setFragmentText(fragmentTextKey,senderName);
                        }
                    }

                }
                break;
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();

                    // Asks the returned URI for its number and display name columns.
                    String[] fields = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.Contacts.DISPLAY_NAME};
                    Cursor c = getActivity().getContentResolver().query(contactData, fields, null, null,null);

                    // Only the first row is read; a null cursor or no rows changes nothing.
                    if (c != null && c.moveToFirst()) {
                        final int phoneColumn = c.getColumnIndex(fields[0]);
                        final int nameColumn = c.getColumnIndex(fields[1]);

                        final String phone = c.getString(phoneColumn);
                        final String name = c.getString(nameColumn);

                        // The name is passed on only when a non-empty number was found too.
                        if (phone != null && (!phone.isEmpty())) {
                            EditText numberEdit = (EditText) rootView.findViewById(R.id.edtxtphonenum);
                            numberEdit.setText(phone);

                            if (name != null && (!name.isEmpty())) {
                                if(messageKey!=null)
                                {
                                    int iKey = Integer.parseInt(messageKey.substring(20));

                                    fragmentTextKey = "NDEFSimpleMsgTextsp" + String.valueOf(iKey -1);
                                    if(typeActivity!=null)
                                        typeActivity.setFragmentValue(fragmentTextKey,name);
                                    if(editActivity!=null)
                                        editActivity.setFragmentText(fragmentTextKey,name);
                                }
                            }

                        }
                    }
                }
                break;
        }
    }

    /**
     * Stores the host under its concrete type so later callbacks can reach it without casting.
     */
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if(activity instanceof SelectMessageTypeActivity) {
            typeActivity = (SelectMessageTypeActivity) activity;
        }
        if(activity instanceof EditMessageActivity) {
            editActivity = (EditMessageActivity) activity;
        }
    }

    /**
     * Replaces any earlier reader with one for this URI.
     */
    public void initContactQuery(Uri contactUri, ContentResolver contentResolver) {
        contactQuery = new ContactReader(contactUri, contentResolver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the layout choice there already uses the restored values.
        if (getArguments() != null) {
            setCompactLayout(getArguments().getBoolean("compactLayout"));
            setMessageKey(getArguments().getString("messageKey"));
        }
        // Without this the host does not call the menu callbacks below for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Either item may be absent from the host's menu, so each is null-checked.
        MenuItem doneMenu = menu.findItem(R.id.action_done);
        MenuItem questionMenu = menu.findItem(R.id.question);
        if (doneMenu != null)
            doneMenu.setVisible(true);
        if (questionMenu != null)
            questionMenu.setVisible(true);
    }

    public void setRecord(PhoneRecord record) {
        pendingRecord = record;
    }

    /**
     * Returns before the view exists. The number shown comes from pendingRecord, which must be
     * non-null; onResume only calls this in that case.
     */
    public void showRecord(NdefRecordBase record) {

        if(rootView==null) {
            return;
        }
        EditText numberEdit = (EditText) rootView.findViewById(R.id.edtxtphonenum);
        numberEdit.setText(pendingRecord.getPhoneNumber());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the help item is handled; every item still reaches the superclass, whose result is
        // returned.
        switch (item.getItemId()) {
            case R.id.question:
                android.support.v7.app.AlertDialog.Builder builder = new  android.support.v7.app.AlertDialog.Builder(getContext());
                builder.setCancelable(true).setTitle("Help");

                // The positive button is labelled Cancel and only closes the dialog.
                builder.setMessage("Android native support for Phone record. System display phone number for dialing.")
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // Create and show the dialog
                builder.create().show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the contact's display name, or null when there is no reader or the name is null or
     * empty.
     */
    public String readNameFromContact()
    {
        String name=null;

        if(contactQuery!=null)
        {
            String contactId= contactQuery.getContactId();
            name = contactQuery.getDisplayName(contactId);

            if(name != null && (!name.isEmpty()))
                return name;
        }
        return null;
    }

    /**
     * Reads the current number field, so the view must exist. An empty field gives null rather
     * than a record; a field of spaces still counts as a number.
     */
    @Override
    public NdefRecordBase buildRecord() {
        String phoneNumber="";

        EditText numberEdit = (EditText) rootView.findViewById(R.id.edtxtphonenum);
        phoneNumber=numberEdit.getText().toString();

        if(!phoneNumber.isEmpty())
            return new PhoneRecord(phoneNumber);
        else
            return null;
    }

    public void setMessageKey(String messageKey)
    {
        this.messageKey=messageKey;
    }

    public void setCompactLayout(boolean compactLayout)
    {
        this.compactLayout=compactLayout;
    }

    /**
     * Reads [type, number] pairs from getPhones. One entry fills the number field directly;
     * several are labelled by type, deduplicated in first-seen order, and offered in a dialog when
     * more than one label remains.
     */
    public  void pickPhoneNumber()
    {
        if(contactQuery!=null)
        {
            // One-element array so the anonymous dialog listener can set it.
            final String pickedNumber[] = {null};
            String contactId= contactQuery.getContactId();
            List<String[]> phoneList = contactQuery.getPhones(contactId);

            if(phoneList!=null)
            {
                if(phoneList.size()>0)
                {

                    if(phoneList.size()==1) {
                        pickedNumber[0] = phoneList.get(0)[1];
                        EditText numberEdit = (EditText) rootView.findViewById(R.id.edtxtphonenum);
                        numberEdit.setText(pickedNumber[0]);
                    }
                    else
                    {
                        // Label i pairs with entry i, formatted as "type -number".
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

                        // LinkedHashSet removes repeated labels and keeps first-seen order; two
                        // identical "Work -5551234" entries leave one item and skip the dialog.
                        List<String> labelList=Arrays.asList(phoneTypeAndNumbers);
                        LinkedHashSet<String> set = new LinkedHashSet<String>(labelList);
                        List<String> uList = new ArrayList<String>(set);
                        final String[] items=uList.toArray(new String[uList.size()]);

                        if(items.length==1)
                        {
                            // Cuts at the first hyphen, which belongs to the label, so "Home
                            // -555-1234" yields "555-1234".
                            pickedNumber[0] =items[0].substring(items[0].indexOf("-")+1);
                            if(pickedNumber[0]!=null &&(!pickedNumber[0].isEmpty())) {
                                EditText numberEdit = (EditText) rootView.findViewById(R.id.edtxtphonenum);
                                numberEdit.setText(pickedNumber[0]);
                            }
                        }
                        else
                        {
                            // The number field changes only when a row is tapped, after this
                            // method has returned; dismissing the dialog leaves it unchanged.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle("Select :");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    pickedNumber[0] =items[which].substring(items[which].indexOf("-")+1);
                                    if(pickedNumber[0]!=null &&(!pickedNumber[0].isEmpty())) {
                                        EditText numberEdit = (EditText) rootView.findViewById(R.id.edtxtphonenum);
                                        numberEdit.setText(pickedNumber[0]);
                                    }
                                }
                            });

                            builder.create().show();
                        }
                    }
                }
            }

        }

    }
    @Override
    public void onResume()
    {
        super.onResume();
        // A record set before the view existed is shown once here and then dropped, so later
        // resumes do not overwrite edits.
        if(pendingRecord!=null) {
            showRecord(pendingRecord);
            pendingRecord = null;
        }
    }
}
