/*
 * Edits a contact as vCard 2.1 text for an NDEF record inside an Android fragment. The fragment
 * shows either a full form or a compact layout with select and delete buttons. It fills the form
 * from a picked phone contact, from a gallery or cropped image, or from an existing VCardPayload,
 * and builds vCard text back from the form. A contact pick flows through onActivityResult, which
 * clears the form, creates a ContactReader for the returned URI and runs the load methods; each of
 * them looks up the reader's contact id and writes into the EditTexts. A payload given to setCard
 * waits until onResume, because populateFromCard needs the view that onCreateView stores in
 * rootView.
 */
package com.telrovia.ndef;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.demo.EditMessageActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.SelectMessageTypeActivity;
import com.telrovia.util.ContactReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every method that reads or writes a field finds its views through rootView. None of them may run
 * before onCreateView has stored the inflated layout, or the findViewById calls dereference null.
 */
public class VCardFragment extends NdefFragmentBase implements AdapterView.OnItemSelectedListener {
    /**
     * Bound only in the full layout and left null in mini mode. For that reason buildRecord checks
     * miniMode and buildVCardText checks for null before asking whether it is checked.
     */
    private CheckBox photoCheckBox;
    /**
     * Pixel bound for any bitmap put into photoView. A bitmap taller or wider than 64 is rescaled
     * to exactly 64 by 64, so a 256x256 crop result or a 300x200 gallery image both end up 64x64.
     */
    private int maxPhotoHeight = 64;
    private int maxPhotoWidth = 64;

    /**
     * A null card means onResume has nothing to populate. The enabled flag goes to the base
     * class's setEnabled.
     */
    public static VCardFragment newInstance(boolean enabled) {
        VCardFragment fragment = new VCardFragment();
        fragment.setCard(null);
        fragment.setEnabled(enabled);
        return fragment;
    }

    public static boolean isValidEmail(String target) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private boolean matchesEmailPattern(String email)
    {
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    /**
     * Root of whichever layout onCreateView inflated; every view lookup in this class goes through
     * it.
     */
    private View rootView = null;
    /**
     * Payload waiting to be shown. onResume fills the form from it once and then clears it, so a
     * later resume does not overwrite the user's edits.
     */
    VCardPayload card = null;
    private SeekBar seekBar = null;
    /**
     * False selects the full form. True selects the compact layout, and also skips contact-photo
     * loading and photo output in buildRecord.
     */
    private boolean miniMode = false;
    /**
     * Becomes true only after a real image is placed in photoView, whether from crop, gallery,
     * contact photo or payload. clearFields resets it. Together with the checkbox it decides
     * whether a PHOTO line is written, so the placeholder drawable is never encoded.
     */
    private boolean photoSet = false;
    private boolean fullLayoutShown;
    /**
     * Cast to int and passed as the JPEG quality (0 to 100) in buildVCardText, so 50 gives quality
     * 50.
     */
    private float photoQuality = 50; // Starts at the default quality, 50%
    private float minScale = 0;
    private float maxScale = 100;
    private float scaleStep = 0;
    private int defaultQuality = 50; // Default quality: 50%
    /**
     * Key under which a host activity finds this fragment when the delete button asks it to remove
     * it.
     */
    private String vcardId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (miniMode == false){
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.fragment_ndef_vcard, container, false);
            photoCheckBox = (CheckBox) rootView.findViewById(R.id.capture_btn_Checkbox);

            final ImageButton btn_takePhoto = (ImageButton) rootView.findViewById(R.id.capturePhoto);
            btn_takePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    Intent photoPickerIntent = new Intent();
                    photoPickerIntent.setType("image/*");
                    photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(photoPickerIntent, "Select photo"), requestGallery);
                }
            });

            final Button button = (Button) rootView.findViewById(R.id.button1);
            button.setEnabled(true);
            button.setVisibility(View.VISIBLE);

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Request code 1 is the contact-pick branch of onActivityResult, which fills
                    // the whole form from the chosen contact.
                    startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1);
                }
            });

            fullLayoutShown = false;
        }
        else {
            // The compact layout wires only a contact picker and a delete button; no photo or
            // gallery handlers are attached here.
            rootView = inflater.inflate(R.layout.fragment_ndef_vcard_mini, container, false);

            ImageButton btn_selectContact = (ImageButton) rootView.findViewById(R.id.vcardfragmentselect);
            btn_selectContact.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view)
                {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 1);
                }
            });

            ImageButton btn_deleteFragment = (ImageButton) rootView.findViewById(R.id.vcardfragmentdelete);
            btn_deleteFragment.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view)
                {
                    // Either host type may be attached, and each non-null one is asked to drop the
                    // fragment registered under vcardId.
                    if(selectMessageTypeActivity != null){
                        selectMessageTypeActivity.removeFragment(vcardId);
                    }
                    if(editMessageActivity != null){
                        editMessageActivity.removeFragmentByTag(vcardId);
                    }
                }
            });
        }

        return rootView;
    }

    final int requestPickPhoto = 3;
    final int requestCrop = 4;
    final int requestGallery = 5;
    public Uri photoUri;
    public Uri contactUri;
    String contactName;
    SelectMessageTypeActivity selectMessageTypeActivity;
    EditMessageActivity editMessageActivity;

    /**
     * Dispatches on the request code given to startActivityForResult. The contact branch checks
     * RESULT_OK, while the photo branches only check that data is non-null, so a cancelled pick
     * that returns no Intent is ignored.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);

        switch(reqCode) {
            case (1):
                if (resultCode == Activity.RESULT_OK) {
                    // Clearing comes first so that fields the new contact lacks do not keep values
                    // from the previous contact. Several loaders write only non-empty values, and
                    // loadPhoneNumbers relies on an empty Contact_Number to place the first
                    // mobile.
                    clearFields();

                    // The reader is built from the same URI that is kept in contactUri. Every
                    // loader after it depends on that reader's contact id.
                    contactUri = data.getData();
                    initContactReader(data.getData(), getActivity().getContentResolver());

                    loadContactName();

                    loadPhoneNumbers();

                    loadEmails();

                    loadOrgAndTitle();

                    loadPostalAddress();

                    // Contact photos are loaded only in the full layout, the one that has the
                    // photo view and checkbox.
                    if(miniMode == false){
                        loadContactPhoto();
                    }

                    loadWebsite();
                }
                break;
            case (requestPickPhoto):
                if(data != null){
                    photoUri = data.getData();
                    // Hands the picked image on to the crop activity, whose bitmap comes back
                    // under requestCrop.
                    startPhotoCrop();
                }
                break;
            case (requestCrop):
                if(data != null){
                    Bundle extras = data.getExtras();
                    // The cropped bitmap arrives in the "data" extra because startPhotoCrop asks
                    // for return-data.
                    Bitmap photo = extras.getParcelable("data");

                    if (photo.getHeight() > maxPhotoHeight || photo.getWidth() > maxPhotoWidth)
                    {
                        // The crop requests 256x256, so that result always takes this branch and
                        // is shrunk to 64x64.
                        photo = Bitmap.createScaledBitmap(photo, maxPhotoHeight, maxPhotoWidth, true);
                    }
                    ImageView photoView = (ImageView) rootView.findViewById(R.id.photoView);
                    photoView.setImageBitmap(photo);

                    photoSet = true;
                }
                break;
            case (requestGallery):
                if (data != null) {
                    // This local variable shadows the photoUri field, so a gallery pick leaves the
                    // field unchanged.
                    Uri photoUri = data.getData();
                    try {
                        // Decodes the full-size image through the content resolver. On an
                        // IOException the stack trace is printed and photoView and photoSet stay
                        // as they were.
                        Bitmap photo = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoUri);

                        if (photo.getHeight() > maxPhotoHeight || photo.getWidth() > maxPhotoWidth) {
                            photo = Bitmap.createScaledBitmap(photo, maxPhotoHeight, maxPhotoWidth, true);
                        }

                        ImageView photoView = (ImageView) rootView.findViewById(R.id.photoView);
                        photoView.setImageBitmap(photo);

                        photoSet = true;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Stores the host by type so the delete button can reach it. The two checks are
        // independent, and an activity of neither type leaves both references null.
        super.onAttach(activity);
        if(activity instanceof SelectMessageTypeActivity){
            selectMessageTypeActivity = (SelectMessageTypeActivity)activity;
        }
        if(activity instanceof EditMessageActivity){
            editMessageActivity = (EditMessageActivity)activity;
        }
    }

    private TextView textView = null;
    Context context = null;
    ContactReader contactReader = null;

    public void initContactReader(Uri uri, ContentResolver contentResolver)
    {
        // Replaces any earlier reader. All load methods query whichever reader was set last.
        contactReader = new ContactReader(uri, contentResolver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored here so loadContactPhoto can reach a ContentResolver later.
        context = this.getContext();
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        // The items come from the menu the host inflated, so either one may be absent; each is
        // only made visible when found.
        final MenuItem done = menu.findItem(R.id.action_done);
        final MenuItem question = menu.findItem(R.id.question);
        if (done != null)
        {
            done.setVisible(true);
        }
        if (question != null)
        {
            question.setVisible(true);
        }
    }

    public void setCard(VCardPayload card) {
        this.card = card;
    }

    /**
     * The record must be a VCardPayload, or the cast throws. The bytes are decoded with the
     * platform default charset, which is UTF-8 on Android and matches the encoding buildRecord
     * writes. VCardParser fills a VCardContact, and each getter's value goes into its matching
     * field.
     */
    public void populateFromCard(NdefRecordBase record) {
        byte[] bytes = ((VCardPayload) record).getPayload();
        String vcardText = new String(bytes);
        VCardParser parser = new VCardParser(vcardText);
        VCardContact contact = new VCardContact();
        parser.parseVCard(contact);

        EditText ET_emailWork = (EditText) rootView.findViewById(R.id.Contact_Email);
        ET_emailWork.setText(contact.getWorkEmail());

        EditText ET_emailHome = (EditText) rootView.findViewById(R.id.Contact_EmailHome);
        ET_emailHome.setText(contact.getHomeEmail());

        EditText ET_emailOthers = (EditText) rootView.findViewById(R.id.Contact_EmailOthers);
        // Email fields map as follows: work to Contact_Email, home to Contact_EmailHome, the
        // untyped email to Contact_EmailOthers, and the other email to Contact_EmailCustom.
        // Organization, title and Contact_EmailMobile are not written here and keep their current
        // text.
        ET_emailOthers.setText(contact.getEmail());

        EditText ET_emailCustom = (EditText) rootView.findViewById(R.id.Contact_EmailCustom);
        ET_emailCustom.setText(contact.getOtherEmail());

        EditText ET_contactName = (EditText) rootView.findViewById(R.id.Contact_Name);
        ET_contactName.setText(contact.getFormattedName());

        EditText ET_contactNumber = (EditText) rootView.findViewById(R.id.Contact_Number);
        ET_contactNumber.setText(contact.getCellPhone());

        EditText ET_contactNumber2 = (EditText) rootView.findViewById(R.id.Contact_Number2);
        ET_contactNumber2.setText(contact.getCellPhone2());

        EditText ET_SPAddress = (EditText) rootView.findViewById(R.id.Contact_SPAddr);
        ET_SPAddress.setText(contact.getAddress());

        EditText ET_WebSiteURL = (EditText) rootView.findViewById(R.id.Contact_WebSiteAddr);
        ET_WebSiteURL.setText(contact.getUrl());

        EditText ET_HomeNumber = (EditText) rootView.findViewById(R.id.Contact_HomeNumber);
        ET_HomeNumber.setText(contact.getHomePhone());

        EditText ET_WorkNumber = (EditText) rootView.findViewById(R.id.Contact_WorkNumber);
        ET_WorkNumber.setText(contact.getWorkPhone());

        EditText ET_FaxNumber = (EditText) rootView.findViewById(R.id.Contact_FaxNumber);
        ET_FaxNumber.setText(contact.getFaxNumber());

        ImageView photoView = (ImageView) rootView.findViewById(R.id.photoView);

        // The photo text is Base64. It is shown only if it decodes to a non-empty bitmap, and only
        // then are the checkbox ticked and photoSet raised, so buildRecord will include the photo
        // again.
        String data = contact.getPhoto();
        if (data != null) {
            byte[] photoBytes = Base64.decode(data, Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
            // BitmapFactory.decodeByteArray returns null for bytes it cannot decode. In that case
            // the form keeps its current picture.
            if(image != null && image.getByteCount ()!= 0){
                photoView.setImageBitmap(image);
                photoCheckBox.setChecked(true);
                photoSet = true;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The help item opens a cancelable dialog whose single button, labelled Cancel, only
            // dismisses it.
            case R.id.question:
                 {
                    android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this.getContext());
                    alertDialogBuilder.setCancelable(true)
                            .setTitle("Help")
                            .setMessage("Android native support for Vard record. System prompt to save Vard content into contacts phonebook.")

                            .setPositiveButton("Cancel",new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    // create alert dialog
                    android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();

                }
                break;
            default: break;
        }

        // Every item, including the help item, still reaches the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    public void clearFields(){
        // Resets the selected view fields; hence all the blank strings.

        EditText ET_email = (EditText) rootView.findViewById(R.id.Contact_Email);
        // Covers every field the loaders and buildRecord touch, including Contact_EmailMobile,
        // Contact_Org and Contact_title, which populateFromCard does not set.
        ET_email.setText("");

        EditText ET_emailHome = (EditText) rootView.findViewById(R.id.Contact_EmailHome);
        ET_emailHome.setText("");

        EditText ET_emailOthers = (EditText) rootView.findViewById(R.id.Contact_EmailOthers);
        ET_emailOthers.setText("");

        EditText ET_emailCustom = (EditText) rootView.findViewById(R.id.Contact_EmailCustom);
        ET_emailCustom.setText("");

        EditText ET_Mobile = (EditText) rootView.findViewById(R.id.Contact_EmailMobile);
        ET_Mobile.setText("");

        EditText ET_contactName = (EditText) rootView.findViewById(R.id.Contact_Name);
        ET_contactName.setText("");

        EditText ET_contactOrg = (EditText) rootView.findViewById(R.id.Contact_Org);
        ET_contactOrg.setText("");

        EditText ET_contactTitle = (EditText) rootView.findViewById(R.id.Contact_title);
        ET_contactTitle.setText("");

        EditText ET_contactNumber = (EditText) rootView.findViewById(R.id.Contact_Number);
        ET_contactNumber.setText("");

        EditText ET_contactNumber2 = (EditText) rootView.findViewById(R.id.Contact_Number2);
        ET_contactNumber2.setText("");

        EditText ET_HomeNumber = (EditText) rootView.findViewById(R.id.Contact_HomeNumber);
        ET_HomeNumber.setText("");

        EditText ET_WorkNumber = (EditText) rootView.findViewById(R.id.Contact_WorkNumber);
        ET_WorkNumber.setText("");

        EditText ET_FaxNumber = (EditText) rootView.findViewById(R.id.Contact_FaxNumber);
        ET_FaxNumber.setText("");

        EditText ET_SPAddress = (EditText) rootView.findViewById(R.id.Contact_SPAddr);
        ET_SPAddress.setText("");

        EditText ET_WebSiteURL = (EditText) rootView.findViewById(R.id.Contact_WebSiteAddr);
        ET_WebSiteURL.setText("");

        // Unchecking the box and dropping photoSet together keep the placeholder from being
        // encoded. photoView then gets its default drawable back.
        photoCheckBox.setChecked(false);
        photoSet = false;

        ImageView photoView = (ImageView) rootView.findViewById(R.id.photoView);
        photoView.setImageResource(R.drawable.vcardpicture);
    }


    /**
     * Looks up the contact's photo through the resolver captured in onCreate, using the reader's
     * contact id appended to Contacts.CONTENT_URI. NumberFormatException is caught together with
     * IOException, and either one leaves the picture unchanged.
     */
    public void loadContactPhoto(){
        try {
            // A null stream means the contact has no photo, and a contact without an id (gone
            // meanwhile) has none to look up: the current picture stays in both cases.
            final InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactReader.getContactId())));
            if (input != null) {
                Bitmap photo = BitmapFactory.decodeStream(input);
                if (photo.getHeight() > maxPhotoHeight || photo.getWidth() > maxPhotoWidth) {
                    photo = Bitmap.createScaledBitmap(photo, maxPhotoHeight, maxPhotoWidth, true);
                }
                ImageView photoView = (ImageView) rootView.findViewById(R.id.photoView);
                photoView.setImageBitmap(photo);
                // The stream is closed only after decoding, and only on the path where a stream
                // was returned.
                input.close();
                photoSet = true;
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry is a pair of [type, value]. Types "1" to "4" go to the home, mobile, work and fax
     * fields; other types are skipped. For home, work and fax, a later entry of the same type
     * overwrites an earlier one.
     */
    public void loadPhoneNumbers(){
        if (this.contactReader != null) {
            List<String[]> results = contactReader.getPhones((contactReader.getContactId()));
            if (results != null) {
                for (int i = 0; i < results.size(); i++) {
                    String[] vals = results.get(i);
                    String type = vals[0];
                    String value = vals[1];
                    switch (type) {
                        case "1": //Home number
                            if (value != null && !value.isEmpty()) {
                                EditText ET_homeNumber = (EditText) rootView.findViewById(R.id.Contact_HomeNumber);
                                ET_homeNumber.setText(value);
                            }
                            break;
                        case "2": //Mobile number
                            if (value != null && !value.isEmpty()) {
                                EditText ET_contactNumber = (EditText) rootView.findViewById(R.id.Contact_Number);
                                String currentText = ET_contactNumber.getText().toString();
                                // Mobile numbers fill two slots. With mobiles A, A, B the result
                                // is Contact_Number = A, the repeated A is skipped, and
                                // Contact_Number2 = B. A further distinct C would then replace B
                                // in Contact_Number2.
                                if (currentText.equals("")) {
                                    ET_contactNumber.setText(value);
                                } else if (!currentText.equals(value)) {
                                    EditText ET_contactNumber2 = (EditText) rootView.findViewById(R.id.Contact_Number2);
                                    ET_contactNumber2.setText(value);
                                }
                            }
                            break;
                        case "3": //Work number
                            if (value != null && !value.isEmpty()) {
                                EditText ET_workNumber = (EditText) rootView.findViewById(R.id.Contact_WorkNumber);
                                ET_workNumber.setText(value);
                            }
                            break;
                        case "4": //Fax number
                            if (value != null && !value.isEmpty()) {
                                EditText ET_faxNumber = (EditText) rootView.findViewById(R.id.Contact_FaxNumber);
                                ET_faxNumber.setText(value);
                            }
                            break;

                    }
                }
            }
        }
    }

    /**
     * contactName falls back to the name_hint string resource whenever there is no reader or the
     * display name is null or empty, and the name field is blanked in those cases.
     */
    public void loadContactName(){
        if(this.contactReader != null){
            String val = contactReader.getDisplayName((contactReader.getContactId()));
            if(val != null && !val.isEmpty()) {
                EditText ET_contact_name = (EditText) rootView.findViewById(R.id.Contact_Name);
                ET_contact_name.setText(val);
                contactName = val;
            }
            else{
                EditText ET_contact_name = (EditText) rootView.findViewById(R.id.Contact_Name);
                ET_contact_name.setText("");
                contactName = getResources().getString(R.string.name_hint);
            }
        }
        else{
            EditText ET_contact_name = (EditText) rootView.findViewById(R.id.Contact_Name);
            ET_contact_name.setText("");
            contactName = getResources().getString(R.string.name_hint);
        }
    }

    /**
     * Entries are [type, value] pairs. A null type is treated as "custom" and lands in
     * Contact_EmailCustom. Types "1" to "4" pick the home, work, other and mobile fields, and any
     * other type is ignored. A later entry of the same type overwrites an earlier one.
     */
    public void loadEmails(){
        if(this.contactReader != null) {
            List<String[]> results = contactReader.getEmails(contactReader.getContactId());
            if (results != null && results.size() > 0) {
                for (int i = 0; i < results.size(); i++) {
                    String[] vals = results.get(i);
                    String type = vals[0];
                    if (type == null) {
                        type = "custom";
                    }
                    String value = vals[1];
                    switch (type) {
                        case "1": //Home email
                            if (value != null && !value.isEmpty()) {
                                EditText ET_emailHome = (EditText) rootView.findViewById(R.id.Contact_EmailHome);
                                ET_emailHome.setText(value);
                            }
                            break;
                        case "2": //Work email
                            if (value != null && !value.isEmpty()) {
                                EditText ET_email = (EditText) rootView.findViewById(R.id.Contact_Email);
                                ET_email.setText(value);
                            }
                            break;
                        case "3": //Other email
                            if (value != null && !value.isEmpty()) {
                                EditText ET_emailOthers = (EditText) rootView.findViewById(R.id.Contact_EmailOthers);
                                ET_emailOthers.setText(value);
                            }
                            break;
                        case "4":
                            if (value != null && !value.isEmpty()) {
                                EditText ET_emailMobile = (EditText) rootView.findViewById(R.id.Contact_EmailMobile);
                                ET_emailMobile.setText(value);
                            }
                            break;
                        case "custom": //Custom email
                            if (value != null && !value.isEmpty()) {
                                EditText ET_emailCustom = (EditText) rootView.findViewById(R.id.Contact_EmailCustom);
                                ET_emailCustom.setText(value);
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Unlike the phone and email loaders, this writes the field in every case, blanking it when
     * there is no reader or no website.
     */
    public void loadWebsite() {
        if (contactReader != null) {
            String value = contactReader.getWebsite(contactReader.getContactId());
            if (value != null && !value.isEmpty()) {
                EditText ET_websiteAddress = (EditText) rootView.findViewById(R.id.Contact_WebSiteAddr);
                ET_websiteAddress.setText(value);
            } else {
                EditText ET_websiteAddress = (EditText) rootView.findViewById(R.id.Contact_WebSiteAddr);
                ET_websiteAddress.setText("");
            }
        } else {
            EditText ET_websiteAddress = (EditText) rootView.findViewById(R.id.Contact_WebSiteAddr);
            ET_websiteAddress.setText("");
        }
    }

    /**
     * Expects the reader to return "organization,title". "Acme,Engineer" gives org Acme and title
     * Engineer, and ",Engineer" leaves the org blank. Limit -1 keeps trailing empty strings, so
     * "Acme," splits into ["Acme", ""]. With more commas, only the first two parts are used.
     */
    public void loadOrgAndTitle(){
        if (contactReader != null) {
            String val = contactReader.getOrganization(contactReader.getContactId());
            if (val != null && !val.isEmpty()) {
                String[] orgTitle = val.split(",", -1);

                if (orgTitle[0] != null && !orgTitle[0].isEmpty()) {
                    EditText ET_contactOrg = (EditText) rootView.findViewById(R.id.Contact_Org);
                    ET_contactOrg.setText(orgTitle[0]);
                } else {
                    EditText ET_contactOrg = (EditText) rootView.findViewById(R.id.Contact_Org);
                    ET_contactOrg.setText("");
                }

                if (orgTitle[1] != null && !orgTitle[1].isEmpty()) {
                    EditText ET_contactTitle = (EditText) rootView.findViewById(R.id.Contact_title);
                    ET_contactTitle.setText(orgTitle[1]);
                } else {
                    EditText ET_contactTitle = (EditText) rootView.findViewById(R.id.Contact_title);
                    ET_contactTitle.setText("");
                }
            } else {
                EditText ET_contactOrg = (EditText) rootView.findViewById(R.id.Contact_Org);
                ET_contactOrg.setText("");

                EditText ET_contactTitle = (EditText) rootView.findViewById(R.id.Contact_title);
                ET_contactTitle.setText("");
            }
        }
    }

    /**
     * Newlines are removed so the address fits the single ADR line buildRecord writes. Nothing is
     * put in their place, so "1 Main St\nTown" becomes "1 Main StTown". A null address leaves the
     * field as clearFields left it.
     */
    public void loadPostalAddress(){
        if (contactReader != null) {
            String val = contactReader.getPostalAddress(contactReader.getContactId());
            if (val != null) {
                val = val.replace("\n", "");
                if (val != null && !val.isEmpty()) {
                    EditText ET_SPAddress = (EditText) rootView.findViewById(R.id.Contact_SPAddr);
                    ET_SPAddress.setText(val);
                } else {
                    EditText ET_SPAddress = (EditText) rootView.findViewById(R.id.Contact_SPAddr);
                    ET_SPAddress.setText("");
                }
            }
        } else {
            EditText ET_SPAddress = (EditText) rootView.findViewById(R.id.Contact_SPAddr);
            ET_SPAddress.setText("");
        }
    }

    public void startPhotoCrop(){
        try{
            // Asks an external crop activity for a square 1:1 crop scaled to 256x256 and returned
            // inline. If no activity handles the action, the exception is caught and nothing
            // happens.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(photoUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", true);
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, requestCrop);
        }
        catch(ActivityNotFoundException anfe){

        }
    }

    // This is the data being passed out.
    @Override
    public NdefRecordBase buildRecord(){
        // Every field is read as text; an empty EditText yields "", never null.
        EditText emailTxt = (EditText) rootView.findViewById(R.id.Contact_Email);
        String email = emailTxt.getText().toString();

        EditText emailTxtHome = (EditText) rootView.findViewById(R.id.Contact_EmailHome);
        String emailHome = emailTxtHome.getText().toString();

        EditText emailTxtOthers = (EditText) rootView.findViewById(R.id.Contact_EmailOthers);
        String emailOthers = emailTxtOthers.getText().toString();

        EditText emailTxtCustom = (EditText) rootView.findViewById(R.id.Contact_EmailCustom);
        String emailCustom = emailTxtCustom.getText().toString();

        EditText emailTxtMobile = (EditText) rootView.findViewById(R.id.Contact_EmailMobile);
        String emailMobile = emailTxtMobile.getText().toString();

        EditText nameTxt = (EditText) rootView.findViewById(R.id.Contact_Name);
        String name = nameTxt.getText().toString();

        EditText orgTxt = (EditText) rootView.findViewById(R.id.Contact_Org);
        String org = orgTxt.getText().toString();

        EditText titleTxt = (EditText) rootView.findViewById(R.id.Contact_title);
        String title = titleTxt.getText().toString();

        EditText numberTxt = (EditText) rootView.findViewById(R.id.Contact_Number);
        String number = numberTxt.getText().toString();

        EditText numberTxt2 = (EditText) rootView.findViewById(R.id.Contact_Number2);
        String number2 = numberTxt2.getText().toString();

        EditText homeNumberTxt = (EditText) rootView.findViewById(R.id.Contact_HomeNumber);
        String homeNumber = homeNumberTxt.getText().toString();

        EditText workNumberTxt = (EditText) rootView.findViewById(R.id.Contact_WorkNumber);
        String workNumber = workNumberTxt.getText().toString();

        EditText faxNumberTxt = (EditText) rootView.findViewById(R.id.Contact_FaxNumber);
        String faxNumber = faxNumberTxt.getText().toString();

        EditText adTxt = (EditText) rootView.findViewById(R.id.Contact_SPAddr);
        String ad = adTxt.getText().toString();

        EditText wsTxt = (EditText) rootView.findViewById(R.id.Contact_WebSiteAddr);
        String webSite = wsTxt.getText().toString();

        if (!email.isEmpty()) {
            if (!matchesEmailPattern(email)) {

            }
        }
        if (!emailHome.isEmpty()) {
            if (!isValidEmail(emailHome)) {

            }
        }
        if (!emailOthers.isEmpty()) {
            if (!isValidEmail(emailOthers)) {

            }
        }
        if (!emailCustom.isEmpty()) {
            if(!isValidEmail(emailCustom)) {

            }
        }
        if (!emailMobile.isEmpty()) {
            if(!isValidEmail(emailMobile)) {

            }
        }

        VCardPayload vCardPayload = new VCardPayload();

        NFCApplication.getContext();

        // Header of a vCard 2.1 text with CRLF line endings. The closing END:VCARD has no line
        // ending after it.
        String vCard = "BEGIN:VCARD" + "\r\n" + "VERSION:2.1" + "\r\n"; //Doing a basic instantiation

        // A name is required. With an empty name, no other field is considered and the method
        // returns null instead of a payload.
        if(!name.equals("")) {
            // The whole name goes into the second component of N. So "Jane Doe" gives "N:;Jane
            // Doe;;;" and "FN:Jane Doe".
            vCard += "N:;" + name + ";;;" + "\r\n";
            vCard += "FN:" + name + "\r\n";
            if (!email.isEmpty()) {
                vCard += "EMAIL;WORK:" + email + "\r\n";
            }
            if (!emailHome.isEmpty()) {
                vCard += "EMAIL;HOME:" + emailHome + "\r\n";
            }
            if (!emailOthers.isEmpty()) {
                vCard += "EMAIL:" + emailOthers + "\r\n";
            }
            if (!emailMobile.isEmpty()) {
                vCard += "EMAIL:" + emailMobile + "\r\n";
            }
            if (!emailCustom.isEmpty()) {
                // The custom email is written with the X- type parameter. The other and mobile
                // emails both come out as plain EMAIL lines.
                vCard += "EMAIL;X-:" + emailCustom + "\r\n";
            }
            if (!ad.isEmpty()) {
                // The whole address text goes into the first ADR component, followed by seven
                // semicolons. "1 Main St" becomes "ADR:1 Main St;;;;;;;".
                vCard += "ADR:" + ad + ";;;;;;;\r\n";
            }
            if (!number.isEmpty()) {
                vCard += "TEL;CELL:" + number + "\r\n";
            }
            if (!number2.isEmpty()) {
                vCard += "TEL;CELL:" + number2 + "\r\n";
            }
            if (!homeNumber.isEmpty()) {
                vCard += "TEL;HOME:" + homeNumber + "\r\n";
            }
            if (!org.isEmpty()) {
                vCard += "ORG:" + org + "\r\n";
            }
            if (!title.isEmpty()) {
                vCard += "TITLE:" + title + "\r\n";
            }
            if (!workNumber.isEmpty()) {
                vCard += "TEL;WORK:" + workNumber + "\r\n";
            }
            if (!faxNumber.isEmpty()) {
                vCard += "TEL;WORK;FAX:" + faxNumber + "\r\n";
            }
            // The website is written twice, once as URL and once as X-URL, when it is non-empty.
            if (webSite != null && !webSite.isEmpty()) {
                vCard += "URL:" + webSite + "\r\n";
            }
            if (webSite != null && !webSite.isEmpty()) {
                vCard += "X-URL:" + webSite + "\r\n";
            }
            if (miniMode == false) {
                // A ticked checkbox alone is not enough; photoSet must also show that a real image
                // is in photoView.
                if (photoCheckBox.isChecked() && photoSet) {
                    ImageView photoView = (ImageView) rootView.findViewById(R.id.photoView);

                    // Assumes the view holds a BitmapDrawable, which is what setImageBitmap
                    // installs on each path that raises photoSet.
                    Bitmap bitmap = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    // Encoded at JPEG quality 100 here, while buildVCardText uses photoQuality.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    byte[] photo = os.toByteArray();
                    // Base64.DEFAULT wraps its output with line breaks, so the encoded photo spans
                    // several lines after the PHOTO tag.
                    vCard += "PHOTO;JPEG;ENCODING=BASE64:" + Base64.encodeToString(photo, Base64.DEFAULT) + "\r\n";
                }
            }

            vCard += "END:VCARD";

            // Encoded as UTF-8 so non-ASCII names and addresses keep their characters.
            vCardPayload.setPayload(vCard.getBytes(Charset.forName("UTF-8")));
        }
        else {
            vCardPayload = null;
        }

        return vCardPayload;
    }

    /**
     * Builds a reduced vCard from name, work email, address, mobile and website, plus the photo.
     * An empty name returns null. Optional lines are skipped only when a field holds its exact
     * placeholder text, so a blank email field still produces "EMAIL;WORK:".
     */
    public String buildVCardText(){
        EditText emailTxt = (EditText)rootView.findViewById(R.id.Contact_Email);
        String email = emailTxt.getText().toString();

        EditText nameTxt = (EditText)rootView.findViewById(R.id.Contact_Name);
        String name = nameTxt.getText().toString();

        EditText numberTxt = (EditText)rootView.findViewById(R.id.Contact_Number);
        String number = numberTxt.getText().toString();

        EditText adTxt = (EditText)rootView.findViewById(R.id.Contact_SPAddr);
        String ad = adTxt.getText().toString();

        EditText wsTxt = (EditText)rootView.findViewById(R.id.Contact_WebSiteAddr);
        String webSite = wsTxt.getText().toString();


        NFCApplication.getContext();

        String vCard = "BEGIN:VCARD" + "\r\n" + "VERSION:2.1" + "\r\n"; //Doing a basic instantiation
        if(!name.equals("")){
            vCard += "N:;" + name + ";;;" + "\r\n";
            vCard +="FN:" + name + "\r\n";
            if(!email.equals("someone@somewhere.com")){
                vCard += "EMAIL;WORK:" + email + "\r\n";
            }
            if(!ad.equals("Structured Postal Address")){
                vCard += "ADR:" + ad + ";;;;;;;\r\n";
            }
            if(!number.equals("00 00 00 00 00")){
                vCard += "TEL;CELL:" + number + "\r\n";
            }
            if(webSite != null && !webSite.isEmpty()){
                vCard +="URL:" + webSite + "\r\n";
            }
            if(webSite != null && !webSite.isEmpty()){
                vCard +="X-URL:" + webSite + "\r\n";
            }
            // Also checks the checkbox for null, so in the compact layout this method skips the
            // photo instead of failing.
            if(photoCheckBox != null && photoCheckBox.isChecked() && photoSet){
                ImageView photoView = (ImageView)rootView.findViewById(R.id.photoView);

                Bitmap bitmap = ((BitmapDrawable)photoView.getDrawable()).getBitmap();
                ByteArrayOutputStream os =  new ByteArrayOutputStream(); // Lets add quality compression to the image.
                // The quality comes from photoQuality, which is 50 unless changed, so the photo is
                // compressed harder than in buildRecord.
                bitmap.compress(Bitmap.CompressFormat.JPEG, (int)photoQuality, os);
                byte[] photo = os.toByteArray();
                vCard += "PHOTO;JPEG;ENCODING=BASE64:"+ Base64.encodeToString(photo, Base64.DEFAULT)+"\r\n";
            }

            vCard += "END:VCARD";
        }
        else{
            vCard = null;
        }

        return vCard;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The form is filled here, after onCreateView has set rootView. Clearing card afterwards
        // limits this to a single fill per setCard call.
        super.onResume();
        if(card != null){
            populateFromCard(card);
            card = null;
        }
    }
}
