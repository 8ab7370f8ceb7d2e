/*
 * Form fragment for a contact name, phone number and SMS text, which it turns into a text record
 * followed by an SMS record. The name and numbers can be imported from a picked contact. The
 * import button opens the contacts picker with request code 1. onActivityResult then builds a
 * ContactReader, and fillNameField and fillPhoneNumbers read from it, showing a chooser dialog
 * when several distinct numbers remain. Output comes from buildContactRecords, while buildRecord
 * returns null.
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

public class SmsContactFragment extends NdefFragmentBase {

    private EditText phoneNumberField;
    private EditText smsMessageField;
    private EditText phoneNameField;
    private View rootView = null;
    ImageButton importPhoneButton, importCallLogButton;
    ContactReader contactReader = null;
    /**
     * URI of the last contact picked with request code 1.
     */
    public Uri contactUri;

    /**
     * The flag is applied to the new instance through the inherited setter.
     */
    public static SmsContactFragment newInstance(boolean enabled) {
        SmsContactFragment frag = new SmsContactFragment();
        frag.setEnabled(enabled);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three EditText references come from this layout. The fill methods, the result
        // handler and buildContactRecords need onCreateView to have run.
        rootView =inflater.inflate(R.layout.fragment_ndef_smscontact,container, false);
        phoneNumberField = (EditText)rootView.findViewById(R.id.edtxtphonenum);
        phoneNameField = (EditText)rootView.findViewById(R.id.edtxtphonename);
        smsMessageField = (EditText)rootView.findViewById(R.id.smsmsgEtId);

        importPhoneButton = (ImageButton)rootView.findViewById(R.id.importPhone);
        importPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the value onActivityResult matches to handle the pick.
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, 1);
            }
        });

        importCallLogButton = (ImageButton)rootView.findViewById(R.id.importCallLog);
        importCallLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The call-log button has an empty handler. INVISIBLE hides it but keeps its space in the
        // layout.
        importCallLogButton.setVisibility(View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras;
        switch (requestCode) {
            case 1:
                if(resultCode == Activity.RESULT_OK) {
                    // The reader must exist before the two fill calls, which do nothing while
                    // contactReader is null.
                    contactUri = data.getData();
                    openContactReader(data.getData(),getActivity().getContentResolver());
                    fillNameField();
                    fillPhoneNumbers();
                }
                break;
            // Request code 2 expects extras "bnumber" and "bname". The name is applied only when a
            // number is present and the name is neither "unknown" nor "Unknown".
            case 2:
                if(resultCode == Activity.RESULT_OK) {
                    extras = data.getExtras();
                    String number = extras.getString("bnumber");
                    String name = extras.getString("bname");
                    if(number!=null) {
                        phoneNumberField.setText(number);
                        if(name!=null) {
                            if(!name.equals("unknown") && !name.equals("Unknown"))
                                phoneNameField.setText(name);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    public void openContactReader(Uri contact, ContentResolver cr) {
        contactReader = new ContactReader(contact, cr);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for this fragment's onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The items come from the menu the host inflates. The null checks skip any item that menu
        // lacks.
        MenuItem doneItem = menu.findItem(R.id.action_done);
        MenuItem questionItem = menu.findItem(R.id.question);
        if(doneItem!=null)
            doneItem.setVisible(true);
        if(questionItem!=null)
            questionItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.question:
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(getContext());
                // The single button is labelled "Cancel" and only closes the dialog.
                builder.setCancelable(true)
                        .setTitle("Help")
                        .setMessage("It consists of Text record and SMS record. Search mobile contacts and fill in with name. SMS record fill with phone number for dialing.")
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();

                break;
        }
        // Returns the superclass result even after the help dialog has been shown.
        return super.onOptionsItemSelected(item);
    }

    /**
     * getPhones yields pairs whose index 0 is the phone type code as a string and index 1 is the
     * number.
     */
    public void fillPhoneNumbers() {

        if(contactReader!=null){
            final String[] phoneNum = {null};
            List<String[]> numbers;

            numbers = contactReader.getPhones(contactReader.getContactId());

            if(numbers!=null && numbers.size()>0) {
                // With a single number, labelling and de-duplication are skipped.
                if(numbers.size() == 1) {
                    phoneNum[0] = numbers.get(0)[1];
                    phoneNumberField.setText(phoneNum[0]);
                }
                else {
                    // label each number with its phone type
                    String []labels = new String[numbers.size()];
                    // Type codes 1 to 20 get a label ending in "-". Any other code, such as custom
                    // 0, gets "Custom -".
                    for (int i=0;i<numbers.size();i++) {
                        String []entry = numbers.get(i);
                        String type = entry[0];
                        String number = entry[1];
                        switch (type) {
                            case "1":
                                labels[i] = "Home -" + number;
                                break;
                            case "2":
                                labels[i] = "Mobile -" + number;
                                break;
                            case "3":
                                labels[i] = "Work -" + number;
                                break;
                            case "4":
                                labels[i] = "Work fax -" + number;
                                break;
                            case "5":
                                labels[i] = "Home fax -" + number;
                                break;
                            case "6":
                                labels[i] = "Pager -" + number;
                                break;
                            case "7":
                                labels[i] = "Other -" + number;
                                break;
                            case "8":
                                labels[i] = "Call back -" + number;
                                break;
                            case "9":
                                labels[i] = "Car -" + number;
                                break;
                            case "10":
                                labels[i] = "Company main -" + number;
                                break;
                            case "11":
                                labels[i] = "ISDN -" + number;
                                break;
                            case "12":
                                labels[i] = "Main -" + number;
                                break;
                            case "13":
                                labels[i] = "Other fax -" + number;
                                break;
                            case "14":
                                labels[i] = "Radio -" + number;
                                break;
                            case "15":
                                labels[i] = "Telex -" + number;
                                break;
                            case "16":
                                labels[i] = "TTD -" + number;
                                break;
                            case "17":
                                labels[i] = "Work mobile -" + number;
                                break;
                            case "18":
                                labels[i] = "Work pager-" + number;
                                break;
                            case "19":
                                labels[i] = "Assitant -" + number;
                                break;
                            case "20":
                                labels[i] = "MMS -" + number;
                                break;
                            default:
                                labels[i] = "Custom -" + number;
                                break;
                        }
                    }
                    // drop duplicate entries, keeping their order
                    List<String> labelList = Arrays.asList(labels);
                    // Identical labels collapse into one. For example, two entries {"2","555"}
                    // both give "Mobile -555" and leave one option, so no dialog appears. The same
                    // number under two types stays as two options.
                    LinkedHashSet<String> hashSet = new LinkedHashSet<>(labelList);
                    ArrayList<String> arraylist = new ArrayList<String>(hashSet);
                    final String[] options = arraylist.toArray(new String[arraylist.size()]);

                    if(options.length == 1) {

                        // Takes the text after the first "-". Every label has a "-" before the
                        // number, so dashes inside the number survive: "Work -555-01" gives
                        // "555-01" and "Work pager-7" gives "7".
                        phoneNum[0] = options[0].substring(options[0].indexOf("-")+1);

                        if(phoneNum[0]!=null && !phoneNum[0].isEmpty()) {
                            phoneNumberField.setText(phoneNum[0]);
                        }
                    } else {

                        // phoneNum is a one-element array so the listener can assign it. The field
                        // changes only when the user picks an item.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Select :");
                        builder.setItems(options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                phoneNum[0] = options[which].substring(options[which].indexOf("-") + 1);
                                if (phoneNum[0] != null && !phoneNum[0].isEmpty()) {
                                    phoneNumberField.setText(phoneNum[0]);
                                }
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        }
    }

    public List<NdefRecordBase>buildContactRecords() {
        List<NdefRecordBase> records = new ArrayList<>();
        // If any of the three fields is empty, the method returns null rather than an empty list.
        if(phoneNameField.getText().toString().equals("") || phoneNumberField.getText().toString().equals("") || smsMessageField.getText().toString().equals(""))
            return null;
        // The order is fixed: the text record with the name first, then the SMS record with the
        // number and message.
        records.add(new TextMessage(phoneNameField.getText().toString()));
        records.add(new SmsRecord(phoneNumberField.getText().toString(),smsMessageField.getText().toString()));
        return records;
    }

    @Override
    public NdefRecordBase buildRecord() {
        // This fragment yields two records, so its output comes from buildContactRecords instead.
        return null;
    }

    public void fillNameField() {
        if(contactReader!=null){
            String displayName = contactReader.getDisplayName(contactReader.getContactId());
            // Leaves the field unchanged when the contact has no display name.
            if (displayName != null && !displayName.isEmpty()) {
                phoneNameField.setText(displayName);
            }
        }
    }
}
