/*
 * Lists the regular files in one fixed folder under external storage in a ListView, newest first,
 * and lets the user delete, open or share each one through a popup menu. loadFiles scans the
 * folder and turns each file into a FileItem with a display size, formatted time and a type taken
 * from its extension. It sorts them with FileTimeComparator and installs a new FileAdapter.
 * FileAdapter draws each row and hooks the row's menu actions, which map the stored type to a MIME
 * type for intents. A confirmed delete calls loadFiles again, so the list is rebuilt from disk
 * instead of edited in place.
 */
package com.telrovia.demo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.telrovia.util.FileItem;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ViewFolderActivity extends AppCompatActivity {
    private ListView listView;
    private TextView emptyView;
    /**
     * Handed to an adapter only when the folder has just been created; it is cleared first so the
     * list is empty and the empty view shows.
     */
    private List<FileItem> files = new ArrayList<FileItem>();
    private Toolbar toolbar;
    /**
     * Replaced by a new instance on every loadFiles call, so rows never hold data from an earlier
     * scan.
     */
    private FileAdapter adapter;

    /**
     * Needs listView to be assigned already, which is why onCreate calls it last; it is also
     * called after each delete to refresh the list from disk.
     */
    public void loadFiles(){
        File folder = new File(Environment.getExternalStorageDirectory(), "NFC eSuper");
        // mkdir creates only the last part of the path; a new folder cannot hold files yet, so the
        // adapter gets an empty list.
        if(!folder.exists()){
            folder.mkdir();
            files.clear();
            adapter = new FileAdapter(ViewFolderActivity.this, files);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }else{
            // Subdirectories are returned here too; the isDirectory check below drops them, so
            // only plain files reach the list.
            File[] fileList = folder.listFiles();
            new ArrayList<FileItem>();
            List<FileItem> list = new ArrayList<FileItem>();
            try {
                for (File f : fileList) {
                    // The java.sql.Date wraps the millisecond timestamp; its raw value is kept for
                    // sorting and its formatted text is kept for display.
                    Date lastModified = new Date(f.lastModified());
                    // The English locale fixes the month names and layout no matter what the
                    // device language is.
                    DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.ENGLISH);
                    String time = formatter.format(lastModified);
                    if (!f.isDirectory()){
                        // The size is the raw byte count with a suffix, so a 2048-byte file shows
                        // as "2048 Bytes".
                        String fLength = f.length() + " Bytes";
                        //skip directories
                        String name = f.getName();
                        String type = "others";
                        // A name needs a dot that is not its first character to have an extension,
                        // so ".ndef" stays "others" while "a.b.jpg" uses the text after the last
                        // dot, "jpg".
                        if (name.lastIndexOf(".") != -1 && name.lastIndexOf(".") != 0) {
                            String fileType = name.substring(name.lastIndexOf(".") + 1);
                            // String switch matching is case-sensitive, so "photo.JPG" matches no
                            // case and keeps the type "others".
                            switch (fileType) {   //define type of file
                                case "txt": type = "txt";
                                    break;
                                case "jpg": type = "picture";
                                    break;
                                case "mp4": type = "video";
                                    break;
                                case "3gp": type = "voice";
                                    break;
                                case "ndef": type = "ndef";
                                    break;
                                case "xls": type = "doc";
                                    break;
                                case "ency": type = "encryption";
                                    break;
                            }
                        }
                        // The numeric lastModified is stored next to the formatted time so the
                        // comparator can sort by number rather than by text.
                        list.add(new FileItem(f.getName(), fLength, time, f.getAbsolutePath(), type,lastModified.getTime()));
                    }
                }
            } catch (Exception e) {
            }
            if (list.size() > 0) {
                Collections.sort(list, new FileTimeComparator());//sort files depends on lastModified
            }
            // The adapter is built over the local list, not the activity's files field, and
            // setting it makes the ListView redraw every row.
            adapter = new FileAdapter(ViewFolderActivity.this, list);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uid);

        // Portrait is locked only below API 26 (Android O); on newer versions the activity follows
        // the device orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        listView = (ListView) findViewById(R.id.listView6);
        // The list-level item listener does nothing; taps are handled by the listener that getView
        // attaches to each row's inner layout.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        emptyView = (TextView) findViewById(android.R.id.empty);
        // The ListView shows this view on its own whenever the adapter's count is zero.
        listView.setEmptyView(emptyView);
        toolbar = (Toolbar) findViewById(R.id.toolbar);//set toolbar content
        toolbar.setTitle("NFC eSuper folder");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Shows the up arrow, whose taps arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Called last because loadFiles sets an adapter on listView, which is assigned above.
        loadFiles();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_viewfolder, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.cancel: //cancel this activity
                finish();
                break;
            case R.id.question:
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Help");
                alert.setMessage("Files generated in this application(video,photo,voice,encryted,timestamp and geolocation), " +
                        "it can share/view/delete by user.");
                alert.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                });
                alert.create().show();
                break;
            default: break;
        }
        // The superclass result is returned even for the items handled above.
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

    private class FileAdapter extends BaseAdapter {
        private Context context;
        /**
         * The constructor replaces this empty list with the caller's list, and the adapter keeps a
         * reference to it instead of a copy.
         */
        private List<FileItem> files = new ArrayList<FileItem>();
        public FileAdapter (Context context, List<FileItem> files){
            this.context = context;
            this.files = files;
        }

        public FileItem getFile (int pos){
            return files.get(pos);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return getFile(position);
        }

        @Override
        public long getItemId(int position) {
            // indexOf returns the first entry equal to the one at position, which is position
            // itself unless an earlier entry compares equal.
            return files.indexOf(getFile(position));
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Only a newly inflated row gets a holder and a click listener; recycled rows reuse
            // both through the view tag.
            if (convertView == null){
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.file_items, null);
                final ViewHolder holder = new ViewHolder();
                holder.nameView = (TextView)convertView.findViewById(R.id.tag_name);
                holder.sizeView = (TextView)convertView.findViewById(R.id.tag_uid);
                holder.timeView = (TextView)convertView.findViewById(R.id.tag_time);
                holder.iconView = (ImageView)convertView.findViewById(R.id.fileimageId);
                holder.itemLayout = (LinearLayout)convertView.findViewById(R.id.uidItemLinearLayout);
                // The listener captures the holder, not a position, so at click time it reads
                // whatever position getView last stored in holder.position.
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A one-element array lets the inner dismiss listener read a mutable flag;
                        // while it stays false, dismissing the menu restores the white background.
                        final boolean[] change = {false};

                        PopupMenu dropDownMenu = new PopupMenu(ViewFolderActivity.this, v, Gravity.RIGHT);
                        // The row stays highlighted while its popup menu is open; the dismiss
                        // listener clears the highlight.
                        holder.itemLayout.setBackgroundColor(getResources().getColor(R.color.start_blue));

                        final String name = holder.nameView.getText().toString();

                        MenuInflater inflater = dropDownMenu.getMenuInflater();
                        inflater.inflate(R.menu.folder_list_menu, dropDownMenu.getMenu());

                        dropDownMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                            @Override
                            public void onDismiss(PopupMenu menu) {
                                if(!change[0])
                                    holder.itemLayout.setBackgroundColor(getResources().getColor(R.color.white));
                            }
                        });

                        // Popup menu click listener
                        dropDownMenu
                                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                        // Delete asks for confirmation first; Cancel does nothing,
                                        // and OK removes the file from disk.
                                        if (menuItem.getItemId() == R.id.folderdeleteId) {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(ViewFolderActivity.this);
                                            alert.setTitle("Confirm delete file ?");
                                            alert.setMessage(files.get(holder.position).getName());
                                            alert.setCancelable(true).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    File file = new File(files.get(holder.position).getPath());
                                                    file.delete();
                                                    // The folder is rescanned so the deleted file
                                                    // disappears, and a new adapter replaces this one.
                                                    loadFiles();
                                                }
                                            });

                                            alert.create().show();
                                        }else if (menuItem.getItemId() == R.id.folderopenId) {
                                            // Each stored type maps to a MIME type, and "others"
                                            // has no case, so those files stay "unknown" and the
                                            // Open item does nothing for them.
                                            String type="unknown";
                                            switch (files.get(holder.position).getType()) {   //set MIME type
                                                case "txt": type = "text/plain";
                                                    break;
                                                case "picture": type = "image/jpeg";
                                                    break;
                                                case "voice": type = "audio/3gpp";
                                                    break;
                                                case "video": type = "video/mp4";
                                                    break;
                                                case "encryption": type = "text/plain";
                                                    break;
                                                case "doc": type = "application/vnd.ms-excel";
                                                    break;
                                                case "ndef": type = "text/plain";
                                                    break;
                                            }

                                            // The chooser lets the user pick a viewer each time
                                            // instead of going straight to a default app.
                                            if (!type.equals("unknown")) {
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                intent.setDataAndType(Uri.fromFile(new File(files.get(holder.position).getPath())), type);
                                                Intent openIntent = Intent.createChooser(intent, "Open file...");
                                                startActivity(openIntent);//open file
                                            }
                                        }else if (menuItem.getItemId() == R.id.foldershareId) {
                                            // The same type-to-MIME mapping as Open, so any file
                                            // Open ignores is ignored by Share too.
                                            String type="unknown";
                                            switch (files.get(holder.position).getType()) {   //file MIME type
                                                case "txt": type = "text/plain";
                                                    break;
                                                case "picture": type = "image/jpeg";
                                                    break;
                                                case "voice": type = "audio/3gpp";
                                                    break;
                                                case "video": type = "video/mp4";
                                                    break;
                                                case "encryption": type = "text/plain";
                                                    break;
                                                case "doc": type = "application/vnd.ms-excel";
                                                    break;
                                                case "ndef": type = "text/plain";
                                                    break;
                                            }

                                            if (!type.equals("unknown")) {
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_SEND);
                                                intent.setType(type);
                                                // EXTRA_STREAM carries the file's Uri, and the
                                                // subject and text are fixed strings sent with it.
                                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(files.get(holder.position).getPath())));
                                                intent.putExtra(Intent.EXTRA_SUBJECT, "NFC Super");/****************name of app******************/
                                                intent.putExtra(Intent.EXTRA_TEXT, "Sharing File from NFC Super");/****************name of App******************/

                                                Intent shareIntent = Intent.createChooser(intent, "Share file...");
                                                startActivity(shareIntent);//share file
                                            }
                                        }
                                        // True is returned for every menu item, so the popup
                                        // treats each click as handled.
                                        return true;
                                    }
                                });//end of drop down menu

                        dropDownMenu.show();
                    }
                });// end of onclicklistener
                // The holder is stored on the row so later getView calls for this recycled view
                // can find it.
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();
            // recycled rows must act on the file they currently show
            holder.position = position;
            // The row's data comes from the adapter's own list at the current position, the same
            // list the menu actions read through holder.position.
            FileItem fileItem = files.get(position);

            holder.nameView.setText(fileItem.getName());
            holder.timeView.setText(fileItem.getTime());
            holder.sizeView.setText(fileItem.getSize());
            // Every type loadFiles assigns has a case here, so each row's icon is replaced with
            // the one for its current file.
            switch (fileItem.getType()) {   //define type of file
                case "txt": holder.iconView.setImageResource(R.drawable.ic_text_format_grey_600_24dp);
                    break;
                case "picture": holder.iconView.setImageResource(R.drawable.ic_photo_album_grey_600_24dp);
                    break;
                case "voice": holder.iconView.setImageResource(R.drawable.ic_record_voice_over_grey_600_24dp);
                    break;
                case "video": holder.iconView.setImageResource(R.drawable.ic_video_library_grey_600_24dp);
                    break;
                case "encryption": holder.iconView.setImageResource(R.drawable.ic_lock_outline_grey_600_24dp);
                    break;
                case "doc": holder.iconView.setImageResource(R.drawable.ic_assignment_grey_600_24dp);
                    break;
                case "ndef": holder.iconView.setImageResource(R.drawable.ic_nfc_grey_600_24dp);
                    break;
                case "others": holder.iconView.setImageResource(R.drawable.ic_help_outline_grey_600_24dp);
                    break;
            }
            return convertView;
        }

        /**
         * Holds a row's child views so they are looked up once, plus the position of the file the
         * row currently shows.
         */
        private class ViewHolder{
            ImageView iconView;
            TextView nameView;
            TextView sizeView;
            TextView timeView;
            LinearLayout itemLayout;
            int position;
        }
    }//end of class FileAdapter


    /**
     * It implements the raw Comparator, so compare takes Objects and casts them to FileItem.
     */
    public class FileTimeComparator implements Comparator
    {
        /**
         * Returns 1 when file1 is older, so it sorts after file2: with times 1000 and 2000, file1
         * (1000) gets 1 and the 2000 file comes first; equal times give 0 and keep their order.
         */
        public int compareTime(FileItem file1, FileItem file2) {
            if (file1.getLastModified() < file2.getLastModified()) {
            // newer files first
                return 1;
            } else if (file1.getLastModified() > file2.getLastModified()) {
                return -1;
            } else
                return 0;
        }
        @Override
        public int compare(Object obj1, Object obj2) {
            // Any argument that is not a FileItem makes the cast throw ClassCastException; the
            // only caller sorts a list of FileItem.
            return compareTime((FileItem) obj1, (FileItem) obj2);
        }
    }//end of sort by time
}//end of class ViewFolderActivity
