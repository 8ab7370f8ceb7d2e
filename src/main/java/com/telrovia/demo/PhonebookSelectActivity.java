/*
 * Reads the device contacts on a background thread into a sorted list of string maps. It shows
 * them with checkboxes and returns the checked ones to the caller as the activity result. Each
 * contact map holds the keys name, number, selection ("YES" or "NO") and group. The checkbox
 * listener writes selection straight into the map the adapter renders from. The adapter holds the
 * activity's contacts list itself, so the search scroll and the done action read the same list
 * that replaceContacts refills. Search text scrolls to the first matching name rather than
 * filtering the rows.
 */
package com.telrovia.demo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovia.util.FileNameUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhonebookSelectActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {


    private Toolbar toolbar;
    private ListView listView;
    private ProgressDialog progressDialog;
    private PhonebookSelectActivity.ContactAdapter contactAdapter;
    private TextView emptyView;
    private ImageButton imageButton;
    /**
     * The adapter holds this same list; replaceContacts changes it only from a handler post.
     */
    private List<Map<String, String>> contacts = new ArrayList<Map<String,String>>();
    /**
     * The handler is created while the activity is constructed on the UI thread, so the runnables
     * posted to it run on that thread.
     */
    private Handler handler = new Handler();
    private ArrayList<String> names = new ArrayList<String>();

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView carry out its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newData) {
        // Both sides are upper-cased, so the match ignores case; typing "umb" matches "Plumber".
        int i = 0;

        // scroll to the first contact whose name contains the typed text
        while(i < contacts.size()) {

            String name = ((HashMap<String,String>)contacts.get(i)).get("name").toUpperCase();
            if (name.contains(newData.toUpperCase()))
            {
                // Row i is scrolled to the top edge over 200 ms, and break stops at the first
                // match, so the list lands on the earliest matching name in sort order.
                listView.smoothScrollToPositionFromTop(i,0,200);break;
            }
            i++;
        }


        return false;
    }



    /**
     * Orders contact maps by their name value, ignoring case. It implements the raw Comparator, so
     * compare casts each argument. Each map needs a non-null name; loadContacts provides that by
     * storing "" when the name is missing.
     */
    public class NameComparator  implements Comparator {
        public int compareNames (Map<String, String> p1, Map<String, String> p2) {
            return p1.get("name").compareToIgnoreCase(p2.get("name"));
        }
        @Override
        public int compare(Object o1, Object o2) {
            return compareNames((Map<String, String>)o1,(Map<String, String>)o2);
        }
    }

    public class ContactAdapter extends BaseAdapter {

        private Context context;
        private List<Map<String, String>> contacts;

        public ContactAdapter (Context context,  List<Map<String,String>> contactlist) {
            this.context = context;
            this.contacts = contactlist;
        }

        public Map<String, String> getContact(int position) {
            return contacts.get(position);
        }

        /**
         * Refills the list in place so the adapter and the activity keep sharing one list; callers
         * must follow with notifyDataSetChanged.
         */
        public void replaceContacts(List<Map<String, String>> newContacts) {
            contacts.clear();
            contacts.addAll(newContacts);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return getContact(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the index of the first map equal to this one. HashMap equality compares
            // contents, so two contacts with identical entries both report the lower index.
            return contacts.indexOf(getContact(position));
        }

        private class ContactViewHolder {
            TextView nameView;
            TextView numberView;
            CheckBox checkBox;
            ImageButton imageButton;
        }

        @Override
        public View getView(int position, View cellView, ViewGroup parent)  {

            View rowView = cellView;
            if (rowView == null) {

                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.item_layout, null);

                final ContactViewHolder holder = new ContactViewHolder();
                holder.nameView = (TextView) rowView.findViewById(R.id.name1);
                holder.numberView = (TextView) rowView.findViewById(R.id.number1);
                holder.checkBox = (CheckBox) rowView.findViewById(R.id.chkBox);
                holder.imageButton = (ImageButton) rowView.findViewById(R.id.btnimg1);

                // The listener is attached once per inflated row but reads the checkbox's tag at
                // each change, so it updates whichever contact the row currently shows.
                holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        HashMap<String,String > mp = (HashMap<String,String >) holder.checkBox.getTag();
                        if (isChecked) {
                            mp.put("selection", "YES");
                        }
                        else {
                            mp.put("selection", "NO");
                        }
                    }
                });

                rowView.setTag(holder);
                // The tag points the listener at this row's contact map.
                holder.checkBox.setTag(contacts.get(position));
            } else {
                ContactViewHolder holder = (ContactViewHolder) rowView.getTag();
                // A recycled row is pointed at its new contact before setChecked runs below.
                // setChecked fires the listener, which then writes to the new contact and not to
                // the row's previous one.
                holder.checkBox.setTag(contacts.get(position));
            }

            ContactViewHolder holder = (ContactViewHolder) rowView.getTag();
            HashMap<String,String > map = (HashMap<String,String >) contacts.get(position);
            String name = map.get("name");
            String number = map.get("number");
            // Only these local copies are shortened for display; the map keeps the full name and
            // number.
            name =FileNameUtil.shorten(name,25);
            number=FileNameUtil.shorten(number,25);
            String selection = map.get("selection");

            // An empty name or number gets the help icon. loadContacts stores "" for a contact
            // that has no name or no phone number.
            if (name.equals("") || number.equals(""))
                holder.imageButton.setImageResource(R.drawable.ic_help_outline_grey_300_36dp);
            else
                holder.imageButton.setImageResource(R.drawable.ic_contact_phone_grey_300_36dp);
            holder.nameView.setText(name);
            holder.numberView.setText(number);

            // Any selection value other than "NO" shows as checked.
            if (selection.equals("NO")) {
                holder.checkBox.setChecked(false);
            }
            else
                holder.checkBox.setChecked(true);

            return rowView;
        }
    }

    /**
     * Queries every contact, then runs a second query for each contact's phone rows. The inner
     * loop keeps the last number returned, so a contact with several numbers shows one of them and
     * a contact with none gets "". This runs on the worker thread started by loadContactsAsync;
     * only the final handler post touches the adapter.
     */
    public void loadContacts() {


        List<Map<String, String>> newContacts = new ArrayList <Map<String, String>>();
        Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);


        while (cursor.moveToNext()) {

                Map<String,String > mp = new HashMap<String, String>();

                long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                Cursor phoneCursor = getContentResolver().query (Phone.CONTENT_URI,
                        null, Phone.CONTACT_ID + "=" + Long.toString(contactId), null, null);
                String number = "";
                while (phoneCursor.moveToNext()) {
                    number = phoneCursor.getString (phoneCursor.getColumnIndex(Phone.NUMBER));
                }
                phoneCursor.close ();

                String ctName = cursor.getString (cursor.getColumnIndex (ContactsContract.Contacts.DISPLAY_NAME));

                mp.put ("name", ctName != null ? ctName : "");
                mp.put ("number", number);
                // Every contact starts unselected.
                mp.put ("selection","NO");
                mp.put ("group", "contacts");
                newContacts.add (mp);
        }

        // Sort the retrieved contacts by name in ascending order
        // and replace the contacts of the adapter
        Collections.sort (newContacts, new NameComparator());
        // Contacts are sorted before they reach the adapter, so list positions, the scroll search
        // and the selection all follow name order. The adapter's list is refilled on the UI
        // thread, and the list told at once, so the shown rows never change under the list view.
        handler.post(new Runnable() {
            public void run() {
                contactAdapter.replaceContacts(newContacts);
                contactAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shows a cancelable spinner dialog, reads the contacts on a new thread, and then posts a
     * toast with the count.
     */
    public void loadContactsAsync () {
        progressDialog = new ProgressDialog(PhonebookSelectActivity.this);
        progressDialog.setCancelable (true);
        progressDialog.setMessage ("Reading contacts , please wait ...");
        progressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        new Thread ( new Runnable (){

            public void run () {

                loadContacts();
                // Tell the handler to call this function on the UI thread
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(PhonebookSelectActivity.this,
                                String.valueOf(contactAdapter.getCount())
                                        + " contacts",
                                Toast.LENGTH_LONG).show();
                        contactAdapter.notifyDataSetChanged();
                    }
                });
                progressDialog.dismiss();

            }
        }).start();
    }

    /**
     * Calls the default Back behaviour directly; the Up button uses it.
     */
    public void goBack () {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonebook_select);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);            // Sets the Toolbar to act as the ActionBar for this Activity window

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.listView4);
        // Add the empty view
        emptyView = (TextView) findViewById(android.R.id.empty);
        imageButton = (ImageButton) findViewById(R.id.btnimg1);
        // The adapter receives the contacts field itself, which lets the done action see
        // selections made through the rows.
        contactAdapter = new PhonebookSelectActivity.ContactAdapter (this, contacts);
        listView.setAdapter(contactAdapter);
        listView.setEmptyView(emptyView);
        listView.setTextFilterEnabled(true);
        // Loading starts every time onCreate runs.
        loadContactsAsync();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public boolean onCreateOptionsMenu (Menu menu){

        getMenuInflater().inflate(R.menu.activity_phonebookselect, menu);
        // Gets the SearchManager (looks up Searchable information) from the system search info
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);

        // This activity receives the text changes that drive the scroll search.
        searchView.setOnQueryTextListener(this);
        return true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Builds new maps with name, number and group but without selection. For example, with
            // three contacts of which only the second is checked, the result holds one map.
            case R.id.action_done:
                // collect the selected contacts
                List<Map<String, String>> selectedContacts = new ArrayList <>();
                for (int i =0 ; i < contacts.size(); i++) {
                    HashMap<String,String> contact = (HashMap<String,String>)contacts.get(i);
                    String select = contact.get("selection");
                    if (select.equals("YES")) {
                        Map<String, String> mp = new HashMap<>();
                        mp.put("name", contact.get("name"));
                        mp.put("number", contact.get("number"));
                        mp.put("group","contacts");
                        selectedContacts.add(mp);
                    }
                }
                Intent intent = new Intent();
                // ArrayList and HashMap are both Serializable, so this cast holds for the list
                // built above.
                intent.putExtra("contacts", (Serializable) selectedContacts);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;

            // The search item's own view handles its input, so selecting it needs no further
            // action here.
            case R.id.action_search:
                return true;

            case android.R.id.home:
                goBack();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
