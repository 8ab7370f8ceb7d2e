/*
 * Shows the registered NFC tags held in the shared database cache as a list sorted by name, and
 * lets the user search, rename, unregister, clear, import from an .xls file and export them. After
 * each database change the same refresh runs: loadTags rebuilds tags from the cache, then a new
 * TagAdapter wraps that list and is set on the list view. Typed searches go through the adapter's
 * Filter, which always searches the activity's full tags list and replaces the adapter's items
 * with the matches. The filtering and filterText fields remember the active query so that rename
 * and unregister can apply it again after a refresh. Import runs through a dialog-based file
 * browser (showFilePicker with scanDirectory) whose position is kept in currentDir, dirStack and
 * atRoot.
 */
package com.telrovia.demo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.telrovia.ndef.NdefRecordBase;
import com.telrovia.util.ExcelExportTask;
import com.telrovia.util.ImportCallback;
import com.telrovia.util.NfcDatabaseHelper;
import com.telrovia.util.RegisterListImportTask;
import com.telrovia.util.RegisteredTag;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TagListActivity extends NfcActivity implements ImportCallback {
    /**
     * Full list of tags, rebuilt by loadTags; every adapter filter searches this list, whichever
     * list the adapter is showing.
     */
    private List<RegisteredTag> tags = new ArrayList();
    /**
     * Matches from a submitted search; cleared and refilled on each submit.
     */
    private List<RegisteredTag> filteredTags = new ArrayList();
    private TextView emptyText;
    private ListView listView;
    private TagAdapter adapter;
    private Toolbar toolbar;
    /**
     * Set true when the query text changes and false when the search view closes; while true,
     * rename and unregister apply a filter again after reloading.
     */
    private boolean filtering = false;
    private String filterText;
    /**
     * Folder the picker is showing, starting at the external storage root; changed on each move
     * into or out of a folder.
     */
    private File currentDir = new File(Environment.getExternalStorageDirectory() + "");
    private String selectedName;
    /**
     * Entries of currentDir built by scanDirectory, with an "Up" entry at index 0 below the
     * starting folder; the picker dialog reads it by clicked position.
     */
    private FileEntry[] fileEntries;
    /**
     * True while dirStack is empty; decides whether scanDirectory adds the "Up" entry.
     */
    private Boolean atRoot = true;
    /**
     * Names of the folders entered below the starting folder, deepest last; Up removes the last
     * one to work out the parent path.
     */
    ArrayList<String> dirStack = new ArrayList<String>();
    private List<NdefRecordBase> tagRecords = new ArrayList<>();

    /**
     * Refills tags from the cache in reverse order, then sorts them by name ignoring case; because
     * Collections.sort is stable, tags with equal names keep that reversed order.
     */
    public void loadTags() {
        tags.clear();
        List<RegisteredTag> list = NFCApplication.getInstance().getCache().getTagNames();

        // A null or empty cache result leaves tags empty, so the list shows its empty view.
        if (list != null && list.size() > 0) {
            //reverse order
            for (int i = list.size() - 1; i >= 0; i--) {
                tags.add(list.get(i));
            }
        }
        if(tags.size()>1){
            Collections.sort(tags,new NameComparator());
        }
    }

    @Override
    public void onImportFinished() {
        // Undefined UIDs are resolved before the reload, so loadTags reads the cache after that
        // step; a new adapter then replaces the old one over the refreshed list.
        NFCApplication.getInstance().getCache().resolveUndefinedTagUids();
        loadTags();
        adapter = new TagAdapter(this, tags);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rescans currentDir and opens a one-choice dialog over the entries; if the scan leaves no
     * entries, no dialog is shown. Clicking a folder or Up changes currentDir and calls this
     * method again, which opens a fresh dialog for the new folder.
     */
    public void showFilePicker() {
        scanDirectory();
        if (fileEntries != null && fileEntries.length > 0) {
            ArrayAdapter adapter = new ArrayAdapter<FileEntry>(this, android.R.layout.simple_list_item_1, android.R.id.text1, fileEntries) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    textView.setCompoundDrawablesWithIntrinsicBounds(fileEntries[position].iconRes, 0, 0, 0);
                    // Converts 3 dp to pixels rounded to nearest, e.g. density 2.0 gives 3 * 2.0 +
                    // 0.5 = 6.5, cast to 6.
                    int dp3 = (int) (3 * getResources().getDisplayMetrics().density + 0.5f);
                    textView.setCompoundDrawablePadding(dp3);
                    return view;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select file");
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the row index, matching the order of fileEntries that the adapter
                    // was built over.
                    selectedName = fileEntries[which].name;
                    File sel = new File(currentDir + "/" + selectedName);
                    // Entering a folder pushes its name and clears the entries so the recursive
                    // call rebuilds them for the new path.
                    if (sel.isDirectory()) {
                        atRoot = false;
                        dirStack.add(selectedName);
                        fileEntries = null;
                        currentDir = new File(sel + "");
                        showFilePicker();
                    } else if (selectedName.equalsIgnoreCase("Up") && !sel.exists()) {
                        String poppedName = dirStack.remove(dirStack.size() - 1);
                        // Cuts the path just before the last occurrence of the popped name, e.g.
                        // ".../0/Docs" with "Docs" gives ".../0/", the parent folder.
                        currentDir = new File(currentDir.toString().substring(0, currentDir.toString().lastIndexOf(poppedName)));
                        fileEntries = null;
                        if (dirStack.isEmpty()) {
                            atRoot = true;
                        }
                        showFilePicker();
                    } else if (sel.getAbsolutePath().toString().length() > 0) {
                        String ext = sel.getName();
                        ext = ext.substring(ext.lastIndexOf(".") + 1);
                        if (ext.equals("xls")) {
                            // The activity is passed both as context and as the ImportCallback,
                            // whose onImportFinished refreshes the list.
                            RegisterListImportTask importTask = new RegisterListImportTask(TagListActivity.this, sel.getAbsolutePath(), TagListActivity.this);
                            importTask.execute();
                        } else {
                            Toast.makeText(getApplicationContext(), "File format not match !", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            builder.show();
        }
    }


    /**
     * Rebuilds fileEntries for currentDir. If the folder still does not exist after mkdirs,
     * fileEntries is left as it was, which is null after a navigation step, so showFilePicker
     * shows nothing.
     */
    public void scanDirectory() {
        // create the directory if it does not exist
        try {
            // mkdirs is tried inside a try block because it can throw SecurityException; that case
            // is ignored and the exists check below decides what happens.
            currentDir.mkdirs();
        } catch (SecurityException e) {
        }

        if (currentDir.exists()) {
            FilenameFilter filter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    File itemfile = new File(dir, name);
                    // Hidden files and folders are left out of the list.
                    return (itemfile.isFile() || itemfile.isDirectory()) && !itemfile.isHidden();
                }
            };
            String[] fileList = currentDir.list(filter);
            // A folder that cannot be listed (no storage permission) is shown as empty.
            if (fileList == null) {
                fileList = new String[0];
            }
            // Each entry starts with the file icon; entries that are folders get the folder icon
            // instead.
            fileEntries = new FileEntry[fileList.length];
            for (int i = 0; i < fileList.length; i++) {
                fileEntries[i] = new FileEntry(fileList[i], R.drawable.ic_inbox_grey_600_24dp);
                if (new File(currentDir, fileList[i]).isDirectory()) {
                    fileEntries[i].iconRes = R.drawable.ic_folder_open_grey_600_24dp;
                }
            }
            // Below the starting folder the array is copied one slot to the right so "Up" can sit
            // at index 0, e.g. 3 entries become 4 with Up first.
            if (!atRoot) {
                FileEntry[] tmp = fileEntries;
                fileEntries = new FileEntry[fileEntries.length + 1];

                for (int i = 0; i < tmp.length; i++) {
                    fileEntries[i + 1] = tmp[i];
                }

                fileEntries[0] = new FileEntry("Up", R.drawable.ic_arrow_back_grey_600_24dp);
            }
        }
    }

    /**
     * One row of the file picker; ArrayAdapter shows toString, that is the name, and iconRes is
     * drawn to the left of the text.
     */
    private class FileEntry {
        public String name;
        public int iconRes;

        public FileEntry(String name, Integer iconRes) {
            this.name = name;
            this.iconRes = iconRes;
        }

        @Override
        public String toString() {
            return name;
        }
    }


    /**
     * Adapter over a list of tags; items starts as the list passed in and is replaced by each
     * filter result, so positions always refer to the list currently shown.
     */
    private class TagAdapter extends BaseAdapter implements Filterable {
        private List<RegisteredTag> items;
        private Context context;

        public TagAdapter(Context context, List<RegisteredTag> items) {
            super();
            this.context = context;
            this.items = items;
        }

        public RegisteredTag getTagAt(int position) {
            return this.items.get(position);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return getTagAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the index of the first element of items equal to the one at position, which
            // depends on how RegisteredTag defines equality.
            return this.items.indexOf(getTagAt(position));
        }

        /**
         * Inflates a row and attaches its click listener only when no view is recycled. The
         * listener reads holder.position at click time, and position is updated on every call
         * below, so a reused row acts on the tag it currently shows.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.tag_name_item, null);
                final TagViewHolder holder = new TagViewHolder();
                holder.tagNameView = (TextView) view.findViewById(R.id.tagNameId);
                holder.uidView = (TextView) view.findViewById(R.id.tagUidId);
                holder.rowLayout = (LinearLayout) view.findViewById(R.id.tagNameLinearlayout);
                holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One-element array so the anonymous dismiss listener can read the flag;
                        // while it stays false, dismissing the menu restores the white background.
                        final boolean[] shouldBeHighlighted = {false};
                        PopupMenu popupMenu = new PopupMenu(TagListActivity.this, v, Gravity.RIGHT);
                        // The row is highlighted while its popup menu is open.
                        holder.rowLayout.setBackgroundColor(getResources().getColor(R.color.start_blue));
                        holder.tagNameView.getText().toString();
                        popupMenu.getMenuInflater().inflate(R.menu.tag_name_menu, popupMenu.getMenu());
                        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                if (shouldBeHighlighted[0] == false) {
                                    holder.rowLayout.setBackgroundColor(getResources().getColor(R.color.white));
                                }
                            }
                        });
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.tagRenameId: {
                                        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(TagListActivity.this);
                                        String uidLine = "UID - " + holder.uidView.getText().toString();
                                        // The name currently shown is captured before the dialog
                                        // opens, so the UID records can be moved from the old name
                                        // after the tag is renamed.
                                        final String oldname = holder.tagNameView.getText().toString();
                                        String oldNameLine = "Old name - " + holder.tagNameView.getText().toString();

                                        alert.setTitle("Rename tag :");
                                        alert.setMessage(oldNameLine + "\n" + uidLine);


                                        // Set an EditText view to get user input
                                        final EditText input = new EditText(TagListActivity.this);
                                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                                        input.setHint("Enter new name");
                                        alert.setView(input);

                                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // An empty name is rejected, and a name already in
                                                // the database is rejected before anything changes.
                                                if (!input.getText().toString().isEmpty()) {
                                                    NfcDatabaseHelper dbHelper = NFCApplication.getInstance().getCache();
                                                    if(!dbHelper.containsTagName(input.getText().toString())){
                                                        // holder.position indexes items, the adapter's
                                                        // current list, which may be a filtered one.
                                                        RegisteredTag tag = items.get(holder.position);
                                                        tag.setName(input.getText().toString());
                                                        dbHelper.updateTagName(tag);
                                                        dbHelper.renameTagUid(oldname, input.getText().toString());
                                                        loadTags();
                                                        adapter = new TagAdapter(TagListActivity.this, tags);
                                                        listView.setAdapter(adapter);
                                                        adapter.notifyDataSetChanged();
                                                        // While searching, the new list is filtered by the
                                                        // new name rather than by the stored query.
                                                        if (filtering) {
                                                            adapter.getFilter().filter(input.getText().toString());
                                                        }
                                                    }else {
                                                        Toast.makeText(getApplicationContext(), "Invalid , duplicate name !", Toast.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    Toast.makeText(getApplicationContext(), "Invalid name !", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Canceled.
                                            }
                                        });

                                        alert.show();
                                        break;
                                    }
                                    case R.id.tagNameUnregisterId:
                                        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(TagListActivity.this);
                                        String uidLine = "UID - " + holder.uidView.getText().toString();
                                        String nameLine = "Name - " + holder.tagNameView.getText().toString();
                                        alert.setTitle("Confirm unregister tag ?");
                                        alert.setMessage(nameLine + "\n" + uidLine);

                                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                NfcDatabaseHelper dbHelper = NFCApplication.getInstance().getCache();
                                                RegisteredTag tag = items.get(holder.position);
                                                // The in-memory tag is renamed before deleteTagName
                                                // gets it, and the UID names are reset using the
                                                // name shown in the row.
                                                tag.setName("Undefine");
                                                dbHelper.deleteTagName(tag);
                                                dbHelper.resetTagUidName(holder.tagNameView.getText().toString());
                                                loadTags();
                                                adapter = new TagAdapter(TagListActivity.this, tags);
                                                listView.setAdapter(adapter);
                                                adapter.notifyDataSetChanged();
                                                if (filtering) {
                                                    // Applies the last typed query again to the rebuilt
                                                    // list.
                                                    adapter.getFilter().filter(filterText);
                                                }
                                            }
                                        });

                                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Canceled.
                                            }
                                        });

                                        alert.show();
                                        break;
                                }
                                // Every menu click is reported as handled.
                                return true;
                            }
                        });
                        popupMenu.show();
                    }
                });
                view.setTag(holder);
            }

            TagViewHolder holder = (TagViewHolder) view.getTag();
            // recycled rows must act on the tag they currently show
            holder.position = position;
            RegisteredTag tag = this.items.get(position);

            holder.tagNameView.setText(tag.getName());
            holder.uidView.setText(tag.getUid());


            return view;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The adapter now keeps the filtered list; the next filter starts again from
                    // the activity's full tags.
                    items = (List<RegisteredTag>) filterResults.values;
                    // Tells the list view to redraw from the new items.
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();
                    // An empty or null query returns the activity's full tags list itself as the
                    // result.
                    if (charSequence == null || charSequence.length() == 0) {
                        filterResults.values = tags;
                        filterResults.count = tags.size();
                    } else {
                        List<RegisteredTag> filteredObj = new ArrayList<>();
                        for (RegisteredTag tag : tags) {
                            // Case-sensitive substring match on the name, then on the UID; the
                            // else branch makes sure a tag matching both is added only once.
                            if (tag.getName().contains(charSequence.toString())) {
                                filteredObj.add(tag);
                            } else {
                                if (tag.getUid().contains(charSequence.toString())) {
                                    filteredObj.add(tag);
                                }
                            }
                        }
                        filterResults.values = filteredObj;
                        filterResults.count = filteredObj.size();
                    }
                    return filterResults;
                }
            };
        }

        /**
         * Views of one row plus the position it is currently bound to; stored as the row view's
         * tag.
         */
        private class TagViewHolder {
            private TextView tagNameView, uidView;
            private LinearLayout rowLayout;
            private int position;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_uid);

        // Portrait is locked only on versions below Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        this.listView = (ListView) this.findViewById(R.id.listView6);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        this.emptyText = (TextView) this.findViewById(android.R.id.empty);
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle("Tag name list");
        // Tags are loaded before the adapter is created so the first display already holds the
        // sorted list.
        this.loadTags();

        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.adapter = new TagAdapter(this, tags);
        this.listView.setAdapter(adapter);
        // The empty view is shown by the list whenever the adapter has no rows.
        this.listView.setEmptyView(emptyText);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.activity_taglist, menu);
        // The search box is the action view of the search menu item.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search ends filtering and shows a fresh full list; returning false
                // keeps the default close behavior.
                filtering = false;
                loadTags();
                adapter = new TagAdapter(TagListActivity.this, tags);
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
                // A submitted query matches names only, case-sensitively, and shows filteredTags
                // in a new adapter; later typing filters from the full tags list again because the
                // filter reads tags.
                filteredTags.clear();
                for (int i = 0; i < tags.size(); i++) {
                    if (tags.get(i).getName().contains(query)) {
                        filteredTags.add(tags.get(i));
                    }
                }
                adapter = new TagAdapter(TagListActivity.this, filteredTags);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke stores the query and filters the current adapter.
                filtering = true;
                filterText = query;
                adapter.getFilter().filter(query);
                return false;
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.question: {
                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(TagListActivity.this);
                alert.setTitle("Help");
                alert.setMessage("Registered tags with unique UID, and a given name for identify. Import or export records function available.");

                alert.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                alert.create().show();
                break;
            }

            case R.id.deleteAll: {
                // The confirmation is offered only when there is at least one tag.
                if (tags.size() > 0) {
                    android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(TagListActivity.this);
                    alert.setTitle("Confirm clear tag list?");

                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            NfcDatabaseHelper dbHelper = NFCApplication.getInstance().getCache();
                            // Tag names are cleared and the UID names reset in the database, then
                            // the in-memory list is emptied directly without a reload.
                            dbHelper.clearTagNames();
                            dbHelper.resetAllTagUidNames();
                            tags.clear();
                            adapter = new TagAdapter(TagListActivity.this, tags);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    });

                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

                    alert.show();
                } else {
                    Toast.makeText(this, "No record ! ", Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case android.R.id.home:
                this.finish();
                break;

            case R.id.tlexport:
                // Export and import share the same isReady gate; when it returns true only a toast
                // is shown.
                if (NFCApplication.getInstance().isReady()) {
                    Toast.makeText(getApplicationContext(), "Only support Pro version !", Toast.LENGTH_LONG).show();
                } else {
                    if (tags.size() > 0) {
                        // The file name is "R" followed by month, day, hour and minute, 8 digits
                        // in all; hh is the 12-hour field.
                        final String fileName = "R" + new SimpleDateFormat("MMddhhmm").format(new Date());
                        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(TagListActivity.this);
                        alert.setTitle("Confirm export name list?");

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The export task receives the file name and the table name it
                                // exports.
                                ExcelExportTask exportTask = new ExcelExportTask(TagListActivity.this, fileName, "register_tag_list");
                                exportTask.execute();
                            }
                        });

                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Canceled.
                                dialog.cancel();
                            }
                        });
                        alert.show();
                    } else {
                        Toast.makeText(this, "Invalid , Empty file ! ", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.tlimport:
                if (NFCApplication.getInstance().isReady()) {
                    Toast.makeText(getApplicationContext(), "Only support Pro version !", Toast.LENGTH_LONG).show();
                } else {
                    this.showFilePicker();
                }
                break;
        }
        // Every selection, handled or not, is passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Orders tags by name ignoring case; if either name is null the two tags compare as equal.
     */
    public class NameComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareByName((RegisteredTag) o1, (RegisteredTag) o2);
        }

        public int compareByName(RegisteredTag n1, RegisteredTag n2) {
            String s1 = n1.getName();
            String s2 = n2.getName();
            int v = 0;
            if (s1 != null && s2 != null) {
                v = s1.compareToIgnoreCase(s2);
            }
            return v;
        }
    }
}
