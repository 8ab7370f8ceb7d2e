/*
 * Routes a tap on a record type to its editor and, on Done, collects the records that editor
 * builds. A row click in TypeListAdapter calls selectType, which may show a dialog or run a
 * runtime permission check before showFragment adds the editor and sets messageType. The Done
 * handler reads messageType to pick which build method to call on currentFragment, so the two
 * fields must always be set together. onBackPressed undoes showFragment by removing the editor and
 * showing the list again. Flags in the "eSuper" preferences let the permission flow tell a first
 * request apart from a permanent denial.
 */
package com.telrovia.demo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovia.ndef.BluetoothHandoverFragment;
import com.telrovia.ndef.ContactRecordFragment;
import com.telrovia.ndef.SmsFragment;
import com.telrovia.ndef.TextFragment;
import com.telrovia.ndef.LinkFragment;
import com.telrovia.ndef.NdefAarFragment;
import com.telrovia.ndef.UriTitleFragment;
import com.telrovia.ndef.VCardFragment;
import com.telrovia.ndef.WifiHandoverFragment;
import com.telrovia.ndef.GeoLocationFragment;
import com.telrovia.ndef.MailFragment;
import com.telrovia.ndef.CustomDataFragment;
import com.telrovia.ndef.PhoneContactFragment;
import com.telrovia.ndef.PhoneRecordFragment;
import com.telrovia.ndef.ProductRecordFragment;
import com.telrovia.ndef.SmartPosterFragment;
import com.telrovia.ndef.NdefRecordBase;
import com.telrovia.ndef.NdefFragmentBase;
import com.telrovia.ndef.SmsContactFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a record type and shows an editor fragment for it in place of the type list.
 * On Done, the built records are returned as the "data" extra with RESULT_OK.
 */
public class SelectMessageTypeActivity  extends AppCompatActivity {

    private Toolbar toolbar;
    List<Object> results = new ArrayList<Object>();
    FragmentManager fragmentManager = null;
    /**
     * Editor fragment now on screen, or null while the type list is visible; Back, Done,
     * setFragmentValue and removeFragment all act on it.
     */
    NdefFragmentBase currentFragment = null;
    /**
     * Either "default" or one of "uriTitle", "phoneContact", "smsContact" and "mailContact"; set
     * in showFragment, read on Done, and kept across recreation by onSaveInstanceState.
     */
    public String messageType = "";
    /**
     * Filled once by fillTypeList in onCreate and handed by reference to TypeListAdapter, so the
     * adapter reads this same list.
     */
    List<String> typeNames = new ArrayList<>();
    /**
     * Declared final with a constant value, so it can serve as the case label in
     * onRequestPermissionsResult.
     */
    public final int permissionRequestCode = 1;
    TypeListAdapter typeAdapter;
    ListView typeListView;


    /**
     * Picks the path for a tapped type: a store dialog for "Task", an editor straight away where
     * no permission is needed or the API level is below 23, and otherwise a permission check
     * first.
     */
    public void selectType(String selected) {


       // "Task" has no editor; the OK button opens a store page through ACTION_VIEW instead.
       if (selected.equals("Task")){
           android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
           builder.setTitle("Task trigger record");
           builder.setMessage("Hundred of tasks support by Pro version. Task trigger by scanning tag, shortcut, alarm and call. It is free and please visit.");
           builder.setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {
                   dialog.cancel();
               }}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int id) {

                   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=APP_PACKAGE_ID"));
                   startActivity(intent);
                   dialog.cancel();
               }});
           builder.create().show();
       }

       else if(android.os.Build.VERSION.SDK_INT< android.os.Build.VERSION_CODES.M){
           showFragment(selected);
       }
       else{
           String firstReqKey ="";
           final String perm;

           // Matches by substring, so the combined types also land here; for example "Email and
           // name" contains "Email" and so needs READ_CONTACTS.
           if (selected.contains("Phone")|| selected.contains("SMS")|| selected.contains("Email")|| selected.contains("Vcard")){
               perm= Manifest.permission.READ_CONTACTS;
               firstReqKey = "first_readContact";
           }
           else if(selected.contains("Geo location")||selected.contains("Wifi")){
               perm= Manifest.permission.ACCESS_FINE_LOCATION;
               firstReqKey = "first_geoLocation";
           }
           else{
               showFragment(selected);
               return;
           }

           int hasPermission = ContextCompat.checkSelfPermission(this, perm);
           if (hasPermission != PackageManager.PERMISSION_GRANTED) {
               // The framework returns true here after an earlier denial without "don't ask
               // again", so the user gets an explanation and the request is only made on OK.
               if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                   android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                   builder.setTitle("Need permission");
                   builder.setMessage("Please enable permission to continue.");
                   builder.setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                       }
                   }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                           ActivityCompat.requestPermissions(SelectMessageTypeActivity.this, new String[]{perm}, permissionRequestCode);
                           dialog.cancel();
                       }
                   });

                   builder.create().show();
               } else {
                   // With no rationale shown, the permission was either never asked or denied for
                   // good; the stored flag tells these apart, requesting on the first try and
                   // pointing to settings after that.
                   if (isFirstPermissionRequest(firstReqKey)) {
                       ActivityCompat.requestPermissions(this, new String[]{perm}, permissionRequestCode);
                   } else {
                       android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                       builder.setTitle("Permission denied permanently");
                       builder.setMessage("Please go to device's Application setting and enable permission manually.");
                       builder.setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {
                               dialog.cancel();
                           }
                       });
                       builder.create().show();
                   }
               }
           } else {
               // Already granted, so the editor opens directly; on a fresh grant the user has to
               // tap the type again.
               showFragment(selected);
           }
       }
   }

    /**
     * Looks up a child fragment of the current editor by tag and sets its text; it needs
     * currentFragment to be non-null, and a child found under that tag must be a TextFragment or
     * the cast throws.
     */
    public void setFragmentValue(String key, String value){

        Fragment  frag = currentFragment.getChildFragmentManager().findFragmentByTag(key);

        if (frag!=null){
            TextFragment textFragment = (TextFragment) frag;
            textFragment.setText(value);
        }
    }

    /**
     * Returns true only once for each key: a missing key reads as true, and that call stores
     * false. For example, the first call with "first_readContact" returns true, and every call
     * after it returns false.
     */
    public boolean isFirstPermissionRequest(String permName){
        SharedPreferences settings = getSharedPreferences("eSuper", MODE_PRIVATE);
        boolean result = false;

        if(settings.getBoolean(permName,true)){
            result = true;
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(permName,false);
            // apply writes in the background, but the in-memory value changes at once, so a second
            // call right away already sees false.
            editor.apply();
        }
        return result;
    }

    /**
     * Creates the editor for the chosen type, hides the list, and adds the editor in the list's
     * place.
     */
    public void showFragment(String selected) {
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();



        // Reset before the switch so that only the four multi-record types replace it, and a type
        // left over from an earlier editor never carries into Done.
        messageType = "default";
        switch (selected) {

            case "Text":
                currentFragment = TextFragment.newInstance(false);
                break;
            case "Link":
                currentFragment = LinkFragment.newInstance(false);
                break;
            case "Link and title":
                currentFragment = UriTitleFragment.newInstance(false);
                messageType = "uriTitle";
                break;
            case "Phone":
                currentFragment = PhoneRecordFragment.newInstance(false);
                break;
            case "Phone and name":
                currentFragment = PhoneContactFragment.newInstance(false);
                messageType = "phoneContact";
                break;

            case "SMS":
                currentFragment = SmsFragment.newInstance(false);
                break;
            case "SMS and name":
                currentFragment = SmsContactFragment.newInstance(false);
                messageType = "smsContact";
                break;
            case "Email and name":
                currentFragment = ContactRecordFragment.newInstance(false);
                messageType = "mailContact";
                break;
            case "Email":
                currentFragment = MailFragment.newEmptyInstance(false);
                break;
            case "Bluetooth":
                currentFragment = BluetoothHandoverFragment.newInstance(false);
                break;
            case "Wifi":
                currentFragment = WifiHandoverFragment.newInstance(false);
                break;
            case "Vcard":
                currentFragment = VCardFragment.newInstance(false);
                break;
            case "Launch Application":
                currentFragment = NdefAarFragment.newEmptyInstance(false);
                break;
            case "Geo location":
                currentFragment = GeoLocationFragment.newEmptyInstance(false);
                break;

            case "Set product alarm":
                break;

            case "Set record for product":
                currentFragment = ProductRecordFragment.newInstance(false);
                break;

            case "Smart poster":
                currentFragment = SmartPosterFragment.newInstance(false);
                break;

            case "Custom data":
                currentFragment = CustomDataFragment.newInstance(false);
                break;

        }

        // The list is hidden rather than replaced, so onBackPressed can show it again just by
        // making it visible.
        typeListView.setVisibility(View.GONE);
        // The fixed tag is how onCreate finds the editor again after the activity is recreated.
        fragTransaction.add(R.id.relativelayout1, currentFragment, "NDEFMessageFragment");
        fragTransaction.addToBackStack(null);
        // commitAllowingStateLoss does not throw if the state has already been saved; the cost is
        // that such a transaction may not survive a restore.
        fragTransaction.commitAllowingStateLoss();
    }

    /**
     * Removes a child fragment from the current editor by tag and then tells the editor which tag
     * went away.
     */
    public void removeFragment(String tag){

        FragmentManager  fragMgr = currentFragment.getChildFragmentManager();

        Fragment  frag = fragMgr.findFragmentByTag(tag);

        if (frag!=null){
            FragmentTransaction ft = fragMgr.beginTransaction();
            ft.hide(frag);
            ft.show(frag);
            ft.remove(frag);
            ft.commitAllowingStateLoss();
            // Runs the removal at once, so the child is already gone when the editor is notified
            // just below.
            fragMgr.executePendingTransactions();

            // The cast means this is only reached while a SmartPosterFragment is the current
            // editor.
            SmartPosterFragment pst = (SmartPosterFragment) currentFragment;
            pst.onFragmentRemoved(tag);

        }
    }

    /**
     * Seeds the flags a single time; once "initialized" is present, later launches leave the
     * stored values alone.
     */
    public void initPreferences(){
        SharedPreferences settings = getSharedPreferences("eSuper", MODE_PRIVATE);

        if(!settings.contains("initialized")){
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("initialized",true);
            editor.putBoolean("first_readContact",true);
            editor.putBoolean("first_geoLocation",true);
            editor.putBoolean("first_coarseLocation",true);
            // commit writes synchronously, unlike the apply used in isFirstPermissionRequest.
            editor.commit();
        }

    }

    /**
     * Insertion order is the order shown on screen. Each name must match the string cases in
     * selectType, showFragment and getView exactly, and calling this twice would list every type
     * twice.
     */
    public  void fillTypeList(){
        typeNames.add("Text");
        typeNames.add("Phone");
        typeNames.add("Link");
        typeNames.add("SMS");
        typeNames.add("Email");
        typeNames.add("Vcard");
        typeNames.add("Task");
        typeNames.add("Wifi");
        typeNames.add("Bluetooth");
        typeNames.add("Geo location");
        typeNames.add("Custom data");
        typeNames.add("Phone and name");
        typeNames.add("Link and title");
        typeNames.add("SMS and name");
        typeNames.add("Email and name");
        typeNames.add("Launch Application");

    }

    /**
     * While an editor is shown, Back returns to the type list instead of closing the activity;
     * messageType is left as it is because showFragment resets it next time.
     */
    @Override
    public void onBackPressed() {
        if(currentFragment!=null){
            FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
            fragTransaction.remove(currentFragment);
            // A plain commit is used here, unlike showFragment, so it throws if the state has
            // already been saved.
            fragTransaction.commit();
            currentFragment = null;
            typeListView.setVisibility(View.VISIBLE);
        }
        else
            finish();


    }


    /**
     * fragmentManager has to be set before anything below uses it, including the lookup for a
     * restored editor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_message_type2);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        fragmentManager = getSupportFragmentManager();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Add record");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fillTypeList();
        typeListView = (ListView) findViewById(R.id.listviewselect);
        typeAdapter = new TypeListAdapter(this, typeNames);
        typeListView.setAdapter(typeAdapter);
        // A recreated activity (after a rotation, say) gets its shown editor back from the
        // fragment manager, and its type from the saved state, so Back and Done still use them.
        Fragment restored = fragmentManager.findFragmentByTag("NDEFMessageFragment");
        // A fragment with this tag exists only when it was restored from saved state, and that is
        // where onSaveInstanceState put the matching messageType.
        if (restored != null && restored.isAdded()) {
            currentFragment = (NdefFragmentBase) restored;
            // Without this line, Done after a rotation would fall back to the single-record path
            // and cast the wrong editor.
            messageType = savedInstanceState.getString("messageType");
            typeListView.setVisibility(View.GONE);
        }

        // Runs after the views are set up; isFirstPermissionRequest would still work without it,
        // because a missing key reads as true.
        initPreferences();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_selectmessagetype, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Up runs the same steps as Back, and Done collects the records; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result = false;

        List<NdefRecordBase> resultList = null;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case R.id.action_done:
                //Hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Focus may be null when no view holds it, and then there is no window token to
                // hide the keyboard with.
                if (getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                String msgType = messageType;

                // These four editors each build several records through their own methods; the
                // casts hold because showFragment sets each of these types together with its
                // fragment class.
                if (msgType.equals("phoneContact") || msgType.equals("smsContact") || msgType.equals("mailContact") || msgType.equals("uriTitle") ) {
                    switch(msgType) {
                        case "phoneContact":
                            resultList = ((PhoneContactFragment) currentFragment).buildRecords();
                            break;
                        case "smsContact":
                            resultList = ((SmsContactFragment) currentFragment).buildContactRecords();
                            break;
                        case "mailContact":
                            resultList = ((ContactRecordFragment) currentFragment).buildRecords();
                            break;
                        case "uriTitle":
                            resultList = ((UriTitleFragment) currentFragment).buildUriRecords();
                            break;
                    }

                    // A null list means the editor rejected its input; the break leaves the outer
                    // switch, so the activity stays open and no result is set.
                    if(resultList==null){
                        Toast.makeText(getApplicationContext(), "Invalid input", Toast.LENGTH_SHORT).show();
                        result = true;
                        break;
                    }

                }
                else{
                    // Every other editor builds a single record through the shared base method,
                    // and null again means invalid input.
                    NdefRecordBase rec = currentFragment.buildRecord();
                    if(rec==null){
                        Toast.makeText(getApplicationContext(), "Invalid input", Toast.LENGTH_SHORT).show();
                        result = true;
                        break;
                    }
                    // The single record is wrapped in a list, so the caller always gets a list
                    // whichever path ran.
                    resultList = new ArrayList<>();
                    resultList.add(rec);
                }


                Intent returnIntent = new Intent();
                // The list is stored as a Serializable extra, so both the list and every record in
                // it must be serializable for the intent to carry them.
                returnIntent.putExtra("data",  (Serializable)resultList);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                result = true;

                break;

            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when a restored editor is found.
        outState.putString("messageType", messageType);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only one permission is asked per request, so checking the first result is enough.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The editor is not opened here; the toast asks the user to tap the type
                    // again, and selectType then finds the permission granted.
                    Toast.makeText(this, "Permission request OK, try again.", Toast.LENGTH_LONG).show();
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                return;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Draws each type name with an icon, and the row's own click listener calls selectType, so the
     * ListView item click is not involved.
     */
    public  class TypeListAdapter extends BaseAdapter {

        public Activity activity;

        private final List<String> types;
        public LayoutInflater inflater;

        public TypeListAdapter(Activity activity,List<String> types) {
            this.types = types;
            this.activity = activity;
            inflater = activity.getLayoutInflater();
        }

        public int getCount() {
            //get list row  number
            return types.size();
        }

        public Object getItem(int position) {
            //get item from list position
            return types.get(position);
        }

        /**
         * Every row reports id 0, so item ids cannot tell rows apart.
         */
        public long getItemId(int position) {
            //get id of item in position
            return 0;
        }


        /**
         * Reuses a recycled row when one is given, and refills its label, icon and click handler
         * from the type at this position.
         */
        public View getView(int position, View view, ViewGroup parent) {
            final String type = types.get(position);

            if (view == null) {
                view = inflater.inflate(R.layout.listrow_details_layout, null);
            }

            TextView labelView = (TextView) view
                    .findViewById(R.id.txtrow);
            labelView.setText(type);


            ImageView imageview = (ImageView) view.findViewById(R.id.imageview1);

            // A name with no matching case leaves the image view as it is.
            switch (type){
                case "Link":
                    imageview.setImageResource(R.drawable.ic_link_grey_600_36dp);
                    break;
                case "Link and title":
                    imageview.setImageResource(R.drawable.ic_vignette_grey_600_36dp);
                    break;
                case "Phone":
                    imageview.setImageResource(R.drawable.ic_call_grey_600_36dp);
                    break;
                case "Phone and name":
                    imageview.setImageResource(R.drawable.ic_contact_phone_grey_600_36dp);
                    break;
                case "Smart poster":
                    imageview.setImageResource(R.drawable.ic_folder_open_grey_600_36dp);
                    break;
                case "SMS":
                    imageview.setImageResource(R.drawable.ic_sms_grey_600_36dp);
                    break;
                case "SMS and name":
                    imageview.setImageResource(R.drawable.ic_comment_grey_600_36dp);
                    break;
                case "Email":
                    imageview.setImageResource(R.drawable.ic_mail_grey_600_36dp);
                    break;
                case "Email and name":
                    imageview.setImageResource(R.drawable.ic_contact_mail_grey_600_36dp);
                    break;
                case "Vcard":
                    imageview.setImageResource(R.drawable.ic_picture_in_picture_grey_600_36dp);
                    break;
                case "Bluetooth":
                    imageview.setImageResource(R.drawable.ic_bluetooth_grey_600_36dp);
                    break;
                case "Wifi":
                    imageview.setImageResource(R.drawable.ic_wifi_grey_600_36dp);
                    break;
                case "Geo location":
                    imageview.setImageResource(R.drawable.ic_add_location_grey_600_36dp);
                    break;
                case "Task":
                    imageview.setImageResource(R.drawable.ic_build_red_600_36dp);
                    break;
                case "Launch Application":
                    imageview.setImageResource(R.drawable.ic_android_grey_600_36dp);
                    break;
                case "Set product alarm":
                    imageview.setImageResource(R.drawable.ic_access_alarm_grey_600_36dp);
                    break;
                case "Set record for product":
                    imageview.setImageResource(R.drawable.ic_memory_grey_600_36dp);
                    break;
                case "Encrypted Smart poster":
                    imageview.setImageResource(R.drawable.ic_enhanced_encryption_grey_600_36dp);
                    break;
                case "Custom data":
                    imageview.setImageResource(R.drawable.ic_web_grey_600_36dp);
                    break;
                case "Text":
                    imageview.setImageResource(R.drawable.ic_text_format_grey_600_36dp);
                    break;
            }

            // The listener is set again on every bind, so a recycled row calls selectType with its
            // current type rather than the one it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectType(type);
                }
            });
            return view;
        }


    }

}
