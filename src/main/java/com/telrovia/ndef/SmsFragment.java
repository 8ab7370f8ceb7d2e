/*
 * Edits an SMS record as two fields, a contact number and a message body, in either a full layout
 * or a compact one that adds a delete button. onAttach records whichever host activity it is, and
 * both the delete button and the contact import call back into that host using keys derived from
 * smsKey. The import button opens the system contact picker. Its result goes to openContact, then
 * pickPhoneNumber fills the number field and readContactName supplies a name that is sent to a
 * text entry in the host. A record handed in at creation waits in message until the first
 * onResume, and buildRecord reads the two fields back into an SmsRecord.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;

import com.telrovia.demo.EditMessageActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.SelectMessageTypeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class SmsFragment extends NdefFragmentBase implements AdapterView.OnItemSelectedListener {

    /**
     * Key by which the host activities track this fragment. The delete button removes by it, and
     * its integer tail from index 18 picks the host text entry that receives a contact name. It is
     * null when the fragment comes from newInstance(boolean).
     */
    private String smsKey;

    /**
     * Set in onAttach only when the host is of this type, otherwise null; every use checks for
     * null, so a host of neither type gets no callbacks.
     */
    SelectMessageTypeActivity selectActivity;
    EditMessageActivity editActivity;

    private View rootView = null;

    /**
     * Record waiting to be shown; onResume displays it once and then clears it.
     */
    SmsRecord message = null;

    /**
     * Read only in onCreateView, so it must be set before the view is built; true selects the mini
     * layout with its delete button.
     */
    private boolean compact = false;

    public Uri contactUri;

    /**
     * Null until a contact is picked, so pickPhoneNumber and readContactName do nothing before
     * that; each pick replaces it.
     */
    com.telrovia.util.ContactReader contactQuery = null;

    private ImageButton importButton;

    public SmsFragment()
    {

    }

    /**
     * compact must be set here, before onCreateView, because it picks the layout. The message is
     * held until the first onResume, when the views exist. compact and smsKey are also kept in the
     * arguments, so a fragment recreated by the system gets them back.
     */
    public static SmsFragment newInstance(SmsRecord msg, boolean enabled, boolean compact, String smsKey)
    {
        SmsFragment f = new SmsFragment();
        Bundle args = new Bundle();
        args.putBoolean("compact", compact);
        args.putString("smsKey", smsKey);
        f.setArguments(args);
        f.setMessage(msg);
        f.setCompact(compact);
        f.setSmsKey(smsKey);
        f.setEnabled(enabled);
        return f;
    }

    /**
     * No arguments bundle is set, so compact stays false and smsKey stays null, also after the
     * system recreates the fragment. With a null key no contact name is forwarded to the host.
     */
    public static SmsFragment newInstance(boolean enabled)
    {
        SmsFragment f = new SmsFragment();
        f.setMessage(null);
        f.setEnabled(enabled);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (!compact) {
            rootView = inflater.inflate(R.layout.fragment_ndef_sms, container,
                    false);
        } else
        {
            rootView = inflater.inflate(R.layout.fragment_ndef_sms_mini, container,
                    false);

            ((ImageButton)rootView.findViewById(R.id.smsfragmentdelete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both hosts are tried; only the one stored by onAttach is non-null.
                    if (selectActivity != null) {selectActivity.removeFragment(smsKey);}
                    if (editActivity != null) {editActivity.removeFragmentByTag(smsKey);}
                }
            });
        }

        // The smsImportPhone button must exist in both layouts, because the lookup result is used
        // without a null check.
        importButton = (ImageButton)rootView.findViewById(R.id.smsImportPhone);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Request code 1 is what routes the picked contact to case 1 of onActivityResult.
                startActivityForResult(contactPickerIntent, 1);
            }
        });


        return rootView;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case (1):
                if (resultCode == Activity.RESULT_OK) {
                    String displayName = null;
                    // openContact must run before pickPhoneNumber and readContactName, because
                    // both read the contactQuery it creates.
                    contactUri = data.getData();

                    openContact(data.getData(), getActivity().getContentResolver());
                    pickPhoneNumber();
                    // Null when the contact has no name or an empty one, and that null is passed
                    // on to the host as is.
                    displayName = readContactName();

                    if (smsKey != null)
                    {
                        // smsKey must hold an integer from index 18 on, or Integer.parseInt
                        // throws; the target key uses one less than that integer.
                        String textKey = "NDEFSimpleMsgTextsp" + String.valueOf(Integer.parseInt(smsKey.substring(18)) - 1);

                        if (selectActivity != null) {selectActivity.setFragmentValue(textKey, displayName);}
                        if (editActivity != null) {editActivity.setFragmentText(textKey, displayName);}
                    }
                }
                break;
            case (5):
                if (resultCode == Activity.RESULT_OK) {

                    // Only the first row of the returned URI is read, taking data1 as the number
                    // and display_name as the name.
                    Uri contactData = data.getData();
                    String contactName = null;
                    String contactNumber = null;

                    String[] projection = { "data1", "display_name"};
                    Cursor c =  getActivity().getContentResolver().query(contactData, projection, null, null, null);

                    if (c != null && c.moveToFirst()) {
                        int numberColumn = c.getColumnIndex("data1");
                        int nameColumn = c.getColumnIndex("display_name");
                        contactNumber = c.getString(numberColumn);
                        contactName = c.getString(nameColumn);

                        // The number field and the host entry change only when a non-empty number
                        // came back. An empty name still lets the number through but skips the
                        // host update.
                        if (contactNumber != null && !contactNumber.isEmpty()) {

                            ((EditText)rootView.findViewById(R.id.contactEtId)).setText(contactNumber);

                            if (contactName != null && !contactName.isEmpty() && smsKey != null) {
                                // As in case 1, the key's integer starts at index 18. A tail of
                                // "4" targets "NDEFSimpleMsgTextsp3".
                                String textKey = "NDEFSimpleMsgTextsp" + String.valueOf(Integer.parseInt(smsKey.substring(18)) - 1);
                                if (selectActivity != null) {selectActivity.setFragmentValue(textKey, contactName);}
                                if (editActivity != null) {editActivity.setFragmentText(textKey, contactName);}
                            }
                        }
                    }

                }
                break;
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SelectMessageTypeActivity)
        {
            selectActivity = (SelectMessageTypeActivity) activity;
        }

        if (activity instanceof EditMessageActivity)
        {
            editActivity = (EditMessageActivity) activity;
        }
    }


    public void openContact(Uri contactUri, ContentResolver cr)
    {
        // Replaces any earlier reader, so the calls that follow always see the contact just
        // picked.
        contactQuery = new com.telrovia.util.ContactReader(contactUri, cr);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the four-argument newInstance made the fragment. Reading them
        // here restores compact and smsKey after the system recreates it, before onCreateView
        // reads compact.
        if (getArguments() != null) {
            setCompact(getArguments().getBoolean("compact"));
            setSmsKey(getArguments().getString("smsKey"));
        }
        // The menu is requested for the compact layout too, not only the full one.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu,inflater);
        MenuItem doneItem = menu.findItem(R.id.action_done);
        MenuItem questionItem = menu.findItem(R.id.question);

        // findItem returns null when the host's menu lacks the item, hence the checks.
        if (doneItem != null) {doneItem.setVisible(true);}
        if (questionItem != null) {questionItem.setVisible(true);}

    }

    public void setMessage(SmsRecord msg) {
        message = msg;
    }

    /**
     * msg must be an SmsRecord or the cast throws. Before onCreateView, rootView is null and the
     * call does nothing, which is why a pending record is shown from onResume.
     */
    public void showMessage(NdefRecordBase msg) {

        if (rootView != null) {

            EditText eTxtContact = (EditText) rootView
                    .findViewById(R.id.contactEtId);
            eTxtContact.setText(((SmsRecord) msg).getContact());

            EditText eTxtBody = (EditText) rootView
                    .findViewById(R.id.smsmsgEtId);
            eTxtBody.setText(((SmsRecord) msg).getBody());

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only the help item is handled here. Every item, including this one, still goes on to
            // super, and super's result is returned.
            case (R.id.question):
                android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(getContext());
                alertDialog.setCancelable(true).setTitle("Help")
                        .setMessage("Android native support for SMS record. System display phone number for send.").setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.cancel();
                    }
                });
                android.support.v7.app.AlertDialog dialog = alertDialog.create();
                dialog.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs a prior openContact. With one number it fills the field directly. With several it
     * labels each by type and drops duplicates, then either fills the field or asks the user with
     * a list dialog.
     */
    public void pickPhoneNumber()
    {
        if (contactQuery != null) {
            // A one-element array, so the dialog callback can write into it from inside the
            // anonymous class.
            String[] phoneNumber = {null};
            // Each element is used as a String array holding a type code at index 0 and the number
            // at index 1.
            List phoneNumbers = contactQuery.getPhones(contactQuery.getContactId());
            String[] phones = null;
            if (phoneNumbers == null || phoneNumbers.size() <= 0) {
                return;
            }
            if (phoneNumbers.size() == 1) {
                    phoneNumber[0] = ((String[]) phoneNumbers.get(0))[1];
                ((EditText) rootView.findViewById(R.id.contactEtId)).setText(phoneNumber[0]);
            } else {
                phones = new String[phoneNumbers.size()];
                // Each entry becomes a label plus the number, so type "2" with number 5551234
                // becomes "Mobile -5551234".
                for (int i = 0; i < phoneNumbers.size(); i++) {
                    String[] number = (String[]) phoneNumbers.get(i);

                    // Type codes outside "1".."20", such as custom "0",
                    // are labelled "Custom".
                    switch (number[0]) {
                        case "1":
                            phones[i] = "Home -" + number[1];
                            break;

                        case "2":
                            phones[i] = "Mobile -" + number[1];
                            break;

                        case "3":
                            phones[i] = "Work -" + number[1];
                            break;

                        case "4":
                            phones[i] = "Work fax -" + number[1];
                            break;

                        case "5":
                            phones[i] = "Home fax -" + number[1];
                            break;

                        case "6":
                            phones[i] = "Pager -" + number[1];
                            break;

                        case "7":
                            phones[i] = "Other -" + number[1];
                            break;

                        case "8":
                            phones[i] = "Call back -" + number[1];
                            break;

                        case "9":
                            phones[i] = "Car -" + number[1];
                            break;

                        case "10":
                            phones[i] = "Company main -" + number[1];
                            break;

                        case "11":
                            phones[i] = "ISDN -" + number[1];
                            break;

                        case "12":
                            phones[i] = "Main -" + number[1];
                            break;

                        case "13":
                            phones[i] = "Other fax -" + number[1];
                            break;

                        case "14":
                            phones[i] = "Radio -" + number[1];
                            break;

                        case "15":
                            phones[i] = "Telex -" + number[1];
                            break;

                        case "16":
                            phones[i] = "TTD -" + number[1];
                            break;

                        case "17":
                            phones[i] = "Work mobile -" + number[1];
                            break;

                        case "18":
                            phones[i] = "Work pager-" + number[1];
                            break;

                        case "19":
                            phones[i] = "Assitant -" + number[1];
                            break;

                        case "20":
                            phones[i] = "MMS -" + number[1];
                            break;

                        default:
                            phones[i] = "Custom -" + number[1];
                            break;
                    }
                }


                List phoneList = Arrays.asList(phones);

                // LinkedHashSet drops repeated entries but keeps first-seen order, so dialog rows
                // follow the reader's order. A contact with the same mobile number stored twice
                // collapses to one entry and skips the dialog.
                LinkedHashSet<String> hashSet = new LinkedHashSet<>(phoneList);

                List uList = new ArrayList(hashSet);

                String[] uPhones = (String[]) uList.toArray(new String[uList.size()]);

                if (uPhones.length == 1) {

                    // Everything after the first dash is kept, and no label has a dash before its
                    // separator, so "Home -555-1234" yields "555-1234".
                    String picked = uPhones[0].substring(uPhones[0].indexOf("-") + 1);

                    phoneNumber[0] = picked;

                    if (picked != null && !picked.isEmpty()) {
                        ((EditText) rootView.findViewById(R.id.contactEtId)).setText(picked);
                    }
                } else {

                    // The dialog is asynchronous and pickPhoneNumber returns at once, so
                    // onActivityResult forwards the contact name before the user has chosen a
                    // number.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Select :");
                    builder.setItems(uPhones, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            // item indexes uPhones, the same array that supplies the dialog rows.
                            String picked = uPhones[item].substring(uPhones[item].indexOf("-") + 1);

                            phoneNumber[0] = picked;

                            if (picked != null && !picked.isEmpty()) {
                                ((EditText) rootView.findViewById(R.id.contactEtId)).setText(picked);
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }

    @Override
    public NdefRecordBase buildRecord() {

        SmsRecord rec = null;

        EditText eTxtContact = (EditText) rootView.findViewById(R.id.contactEtId);
        String contact = eTxtContact.getText().toString();

        EditText eTxtBody = (EditText) rootView.findViewById(R.id.smsmsgEtId);
        String msg = eTxtBody.getText().toString();

        if (!contact.isEmpty() && !msg.isEmpty()) {
            rec = new SmsRecord(contact, msg);
        }
        return rec;
    }

    public void setSmsKey(String key) {
        smsKey = key;
    }

    public void setCompact(boolean val) {
        compact = val;
    }

    /**
     * Returns null both when no contact has been opened and when its name is null or empty.
     */
    public String readContactName()
    {

       String displayName = null;

        if (contactQuery != null) {
            String contactId = contactQuery.getContactId();
            displayName = contactQuery.getDisplayName(contactId);
            if (displayName != null && !displayName.isEmpty()) {
                return displayName;
            }
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing message makes this a one-time load, so later resumes do not overwrite what the
        // user has typed since.
        if (message != null) {
            showMessage(message);
            message = null;
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
