/*
 * Shows the stored history of scanned tag UIDs in a searchable list, newest first, and lets the
 * user name an unnamed UID, delete one entry, delete all entries or export the history.
 * loadRecords refills the activity's records list from the application cache, and resume, a new
 * intent, registering, deleting one entry and closing the search each reload it and then swap in a
 * fresh TagAdapter over it. Typing filters live through the adapter's Filter, which always reads
 * the activity's full list and replaces only the adapter's own list; submitting instead builds
 * filteredRecords from name matches. The searching and query fields let register and delete
 * re-apply the live filter after they reload.
 */
package com.telrovia.demo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.NFC.NfcActivity;
import com.telrovia.util.ExcelExportTask;
import com.telrovia.util.NfcDatabaseHelper;
import com.telrovia.util.RegisteredTag;
import com.telrovia.util.TagUid;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UidActivity extends NfcActivity {
    /**
     * The full history, newest first; loadRecords refills this same list object in place and the
     * field is never reassigned, so adapters built over it and empty-query filter results that
     * return it all see each reload.
     */
    private List<TagUid> records = new ArrayList<TagUid>();
    /**
     * Name matches from the last submitted query, cleared and rebuilt on each submit.
     */
    private List<TagUid> filteredRecords = new ArrayList<TagUid>();
    private ListView listView;
    private Toolbar toolbar;
    private TagAdapter adapter;
    private TextView emptyView;
    /**
     * Set true by any query text change or submit and set false only when the search view closes;
     * while true, register and delete re-run the live filter with query after reloading.
     */
    private boolean searching = false;
    /**
     * Last text passed to onQueryTextChange; the submit handler's parameter shadows this field, so
     * submitting does not update it.
     */
    private String query;
    /**
     * Holds the Filter built by the most recent getFilter call on any adapter; each call makes a
     * new one.
     */
    private Filter filter;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uid);

        // Portrait is forced only on releases before Android 8.0; from 8.0 on the requested
        // orientation is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        listView = (ListView)findViewById(R.id.listView6);

        // Rows handle their own clicks through the item layout listener set in getView, so this
        // list-level listener does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        emptyView = (TextView)findViewById(android.R.id.empty);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("Tag history");
        // Records are loaded before the first adapter is built so it starts with the cached
        // history; onResume, which follows onCreate, loads them again.
        loadRecords();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The adapter is given the activity's records list itself, not a copy.
        adapter = new TagAdapter(this,records);
        listView.setAdapter(adapter);
        // The empty view appears whenever the adapter reports zero rows, such as an empty history
        // or a filter with no matches.
        listView.setEmptyView(emptyView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_uid, menu);
        MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Closing the search ends search mode, reloads the full history and replaces the adapter,
        // discarding any filtered list; returning false leaves the default close behaviour to the
        // SearchView.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searching = false;
                loadRecords();

                adapter = new TagAdapter(UidActivity.this,records);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                return false;
            }
        });

        searchView.setFocusable(false);
        searchView.setQueryHint("Search");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit matches only the name, as a case-sensitive substring: "Door" matches
                // "Front Door" but not "door". It shows the result through a separate adapter over
                // filteredRecords, and returning false leaves the default submit action to the
                // SearchView.
                searching = true;
                filteredRecords.clear();
                for (int i=0;i<records.size();i++){
                    if (records.get(i).getName().contains(query)){
                        filteredRecords.add(records.get(i));
                    }
                }

                adapter = new TagAdapter(UidActivity.this,filteredRecords);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change stores the text and runs the current adapter's filter, which
                // matches name, UID or time; this path and not submit is what register and delete
                // repeat.
                searching = true;
                query = newText;
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * List adapter whose own records field starts as the list passed in and is replaced by
     * publishResults; inside this class and its nested classes, "records" resolves to this field,
     * not the activity's.
     */
    private class TagAdapter extends BaseAdapter implements Filterable{
        private List<TagUid> records;
        private Context context;
        public TagAdapter(Context context, List<TagUid> records) {
            this.context = context;
            this.records = records;
        }
        /**
         * Indexes the adapter's current list, which is the filtered one once a filter has
         * published.
         */
        public TagUid getRecord(int index) {
            return this.records.get(index);
        }
        @Override
        public int getCount() {
            return this.records.size();
        }
        @Override
        public Filter getFilter() {
            // Each call builds a new Filter and also stores it in the activity's filter field.
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // Every search, the empty one included, filters the activity's full list.
                    if (constraint != null && constraint.length() != 0) {
                        // A tag is kept if the constraint is a case-sensitive substring of its
                        // name, UID or createdAt text; the else-if chain adds it once even when
                        // several fields match, for example "04" appearing in both UID and time.
                        List<TagUid> temp = new ArrayList<TagUid>();
                        for (TagUid tag : UidActivity.this.records){
                            if (tag.getName().contains(constraint.toString())){
                                temp.add(tag);
                            }
                            else if (tag.getUid().contains(constraint.toString())){
                                temp.add(tag);
                            }
                            else if (tag.getCreatedAt().contains(constraint.toString())){
                                temp.add(tag);
                            }
                        }
                        results.values = temp;
                        results.count = temp.size();
                    }
                    else {
                        // For an empty constraint the adapter's list becomes the activity's own
                        // list object, so later in-place reloads show through it.
                        results.values = UidActivity.this.records;
                        results.count = UidActivity.this.records.size();
                    }
                    return results;
                }
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // This assigns the adapter's records field, leaving the activity's full list
                    // untouched, then notifies whichever adapter the activity currently holds.
                    records = (List<TagUid>) results.values;
                    adapter.notifyDataSetChanged();
                }
            };
            return filter;
        }
        @Override
        public Object getItem(int position) {
            return this.getRecord(position);
        }
        @Override
        public long getItemId(int position) {
            // Returns the first index of the record at this position, so an equal record earlier
            // in the list yields that earlier index.
            return this.records.indexOf(this.getRecord(position));
        }
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Views are inflated and wired only the first time; recycled views keep their holder
            // and click listener, which read the holder's fields at click time.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.uid_items, null);
                final ViewHolder holder = new ViewHolder();
                holder.tagName = (TextView)view.findViewById(R.id.tag_name);
                holder.tagUid = (TextView)view.findViewById(R.id.tag_uid);
                holder.tagTime = (TextView)view.findViewById(R.id.tag_time);
                holder.itemLayout = (LinearLayout)view.findViewById(R.id.uidItemLinearLayout);

                // The listener captures the holder, not a record, so it acts on whatever record
                // the row shows when clicked.
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean[] dismissed = {false};
                        PopupMenu popupMenu = new PopupMenu(UidActivity.this,v, Gravity.RIGHT);
                        // The row is highlighted while its popup is open; the dismiss listener
                        // below sets it back to white.
                        holder.itemLayout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                        // Only rows whose name text is exactly "Undefine" get the register menu;
                        // every other row gets the delete menu, so named rows can only be deleted.
                        if (holder.tagName.getText().toString().equals("Undefine")){
                            popupMenu.getMenuInflater().inflate(R.menu.tag_menu_add,popupMenu.getMenu());
                        }
                        else {
                            popupMenu.getMenuInflater().inflate(R.menu.tag_menu_delete,popupMenu.getMenu());
                        }

                        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                if(!dismissed[0]) holder.itemLayout.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                        });

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.tagRegisterId:
                                    // Registering is refused with a toast when isReady() is true
                                    // and two or more names are already stored, so with a count of
                                    // 2 a third is blocked; break skips the dialog.
                                    if (NFCApplication.getInstance().isReady() && NFCApplication.getInstance().getCache().getTagNameCount() >= 2){
                                        Toast.makeText(getApplicationContext(),"Max 2 register name for free version !",Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                    final AlertDialog.Builder dialog = new AlertDialog.Builder(UidActivity.this);
                                    // The UID is read from the row's text when the register item
                                    // is chosen.
                                    final String uid = holder.tagUid.getText().toString();
                                    dialog.setTitle("Register new tag");
                                    dialog.setMessage("UID - " + holder.tagUid.getText().toString());
                                    final EditText text = new EditText(UidActivity.this);
                                    text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                                    // Names are capped at 25 characters and start in sentence
                                    // capitalisation.
                                    text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
                                    text.setHint("Enter name");
                                    dialog.setView(text);
                                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // An empty name is rejected; the dialog still closes
                                            // after the button press, so the user must open the
                                            // menu again.
                                            if (text.getText().toString().isEmpty()){
                                                Toast.makeText(getApplicationContext(),"Invalid name !",Toast.LENGTH_LONG).show();
                                                return;
                                            }

                                            NfcDatabaseHelper db = NFCApplication.getInstance().getCache();
                                            // A name already stored is rejected, as checked by the
                                            // cache's containsTagName.
                                            if (db.containsTagName(text.getText().toString())){
                                                Toast.makeText(getApplicationContext(),"Invalid , duplicate name !",Toast.LENGTH_LONG).show();
                                                return;
                                            }

                                                TagUid temp = records.get(holder.position);
                                                // The name and UID pair is stored, then the cache
                                                // resolves undefined UIDs before the reload, so the
                                                // reloaded list picks up whatever that changes.
                                                db.insertTagName(new RegisteredTag(text.getText().toString(), uid));
                                                db.resolveUndefinedTagUids();
                                                loadRecords();

                                                // The new adapter starts unfiltered over the full
                                                // list; when searching, the last live query is
                                                // applied again so the view stays narrowed.
                                                adapter = new TagAdapter(UidActivity.this,UidActivity.this.records);
                                                listView.setAdapter(adapter);
                                                adapter.notifyDataSetChanged();

                                                if (searching){
                                                    adapter.getFilter().filter(query);
                                                }
                                        }
                                    });

                                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    });

                                    dialog.show();
                                    break;
                                case R.id.tagDeleteId:
                                    // holder.position indexes this adapter's list, which is the
                                    // filtered one when a filter is applied, so the deleted record
                                    // is the one the row shows; each bind refreshes that position.
                                    NFCApplication.getInstance().getCache().deleteTagUid(records.get(holder.position));
                                    loadRecords();
                                    adapter = new TagAdapter(UidActivity.this,UidActivity.this.records);
                                    listView.setAdapter(null);
                                    listView.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();

                                    if (searching){
                                        adapter.getFilter().filter(query);
                                    }
                                    break;
                            }
                                // Returning true marks the item as handled, including when
                                // registration was refused.
                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                });
                view.setTag(holder);
            }
            // Both new and recycled views reach this point with a holder attached.
            ViewHolder holder = (ViewHolder) view.getTag();
            // recycled rows must act on the record they currently show
            holder.position = position;
            // The record comes from the adapter's current list, filtered or full.
            TagUid record = records.get(position);
            holder.tagName.setText(record.getName());
            holder.tagUid.setText(record.getUid());
            holder.tagTime.setText(record.getCreatedAt());
            return view;
        }

        /**
         * Caches the row's views plus the position of the record the row currently displays.
         */
        private class ViewHolder {
            TextView tagName;
            TextView tagUid;
            TextView tagTime;
            LinearLayout itemLayout;
            int position;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow closes this screen.
                finish();
                break;
            case R.id.question:
                AlertDialog.Builder helpDialog = new AlertDialog.Builder(UidActivity.this);
                helpDialog.setTitle("Help");
                helpDialog.setMessage("Scanned tag history and its unique UID with time." +
                        " User can register tag a name for future use." +
                        " Export records to excel file available.");
                helpDialog.setCancelable(true)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                AlertDialog alertDialog = helpDialog.create();
                alertDialog.show();
                break;
            case R.id.export:
                // Export is refused with a toast when isReady() is true; it proceeds only when it
                // returns false.
                if (NFCApplication.getInstance().isReady()){
                    Toast.makeText(getApplicationContext(),"Only support Pro version !",Toast.LENGTH_LONG).show();
                    break;
                }
                // The check uses the activity's full list, not the search result, so export is
                // offered even when no row is visible.
                if (records.size() > 0) {
                    // The name is "H" plus month, day, 12-hour hour and minute, so March 7 at
                    // 14:05 gives "H03070205".
                    final String fileName = "H" + new SimpleDateFormat("MMddhhmm").format(new Date());
                    AlertDialog.Builder dialog = new AlertDialog.Builder(
                            UidActivity.this);
                    dialog.setTitle("Confirm export history list?");
                    dialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // The task gets the activity, the generated file name and a
                                    // fixed string; what it writes is decided by ExcelExportTask.
                                    new ExcelExportTask(UidActivity.this, fileName, "tag_history_list").execute();
                                }
                            });

                    dialog.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    dialog.cancel();
                                }
                            });
                    dialog.show();
                }
                else {
                    Toast.makeText(this,"Invalid , Empty file ! ",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.deleteAll:
                // Like export, this checks the full history rather than the visible rows.
                if (records.size() > 0) {
                    AlertDialog.Builder deleteDialog = new AlertDialog.Builder(UidActivity.this);
                    deleteDialog.setTitle("Confirm delete all records?");
                    deleteDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The cache is cleared first, then the in-memory list in place, and a
                            // new adapter over the now-empty list shows the empty view.
                            NFCApplication.getInstance().getCache().clearTagUids();
                            records.clear();
                            adapter = new TagAdapter(UidActivity.this, records);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    });

                    deleteDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    deleteDialog.show();
                }
                else{
                    Toast.makeText(this,"No record ! ",Toast.LENGTH_SHORT).show();
                }
                break;
            default:
        }
        // Every item, handled or not, still falls through to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume makes the list reflect the cache after returning to this
        // screen; the new adapter starts unfiltered while searching and query keep their values.
        this.loadRecords();
        adapter = new TagAdapter(this, records);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity reloads and rebuilds the list the same way
        // as onResume.
        this.loadRecords();
        adapter = new TagAdapter(this, records);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies the cache's tag UIDs in reverse order, so a cached [A, B, C] is shown as [C, B, A]; a
     * null or empty result leaves the list empty.
     */
    public void loadRecords(){
        // Clearing in place keeps every adapter and filter result that holds this list object in
        // step with the reload.
        records.clear();
        List<TagUid> tagUids = NFCApplication.getInstance().getCache().getTagUids();

        if (tagUids != null && tagUids.size() > 0){
            for (int i=tagUids.size()-1;i>=0;i--){
                records.add(tagUids.get(i));
            }
        }
    }
}
