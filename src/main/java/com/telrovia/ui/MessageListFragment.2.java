package com.telrovia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.NFC.NfcTag;
import com.telrovia.codec.HexUtil;
import com.telrovia.demo.BackupActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.SelectMessageTypeActivity;
import com.telrovia.demo.TopicActivity;
import com.telrovia.demo.ViewFolderActivity;
import com.telrovia.demo.WaitForNFCTapActivity;
import com.telrovia.ndef.AarRecord;
import com.telrovia.ndef.BluetoothHandoverRecord;
import com.telrovia.ndef.GeoLocationRecord;
import com.telrovia.ndef.MailRecord;
import com.telrovia.ndef.MimeRecord;
import com.telrovia.ndef.MultipleRecord;
import com.telrovia.ndef.NdefRecordBase;
import com.telrovia.ndef.NdefRecordParser;
import com.telrovia.ndef.NdefSimpleType;
import com.telrovia.ndef.PhoneRecord;
import com.telrovia.ndef.SmartPoster;
import com.telrovia.ndef.SmsRecord;
import com.telrovia.ndef.TextMessage;
import com.telrovia.ndef.UriRecord;
import com.telrovia.ndef.VCardPayload;
import com.telrovia.ndef.WifiHandoverRecord;
import com.telrovia.util.FileNameUtil;
import com.telrovia.util.NdefRecord2;
import com.telrovia.util.NfcDatabaseHelper;
import com.telrovia.util.TagAccessCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the working list of NDEF records and lets the user add, import, export, save, clear and
 * write them to a tag. The one records list is handed by reference to every RecordAdapter built
 * here, so changes to it show after the adapter is notified.
 */
public class MessageListFragment extends android.support.v4.app.h {
	/**
	 * handleTag does nothing unless this is true, and it sets it back to false after one pass.
	 */
	static boolean debugFlag = false;
    private View rootView = null;
    private RecordAdapter adapter;
    private Activity activity;
    /**
     * Shared with the adapters and with the export, save and tag-write paths. It is never
     * replaced, only cleared, added to or removed from.
     */
    private List<NdefRecordBase> records = new ArrayList<NdefRecordBase>();
    private Boolean atRootFolder = true;
    private RelativeLayout headerLayout;
    private TextView emptyView;
    /**
     * Names of the folders entered below the picker's start folder, innermost last. "Up" pops the
     * last one, and atRootFolder turns true again when it is empty.
     */
    ArrayList<String> folderStack = new ArrayList<String>();
    private int editPosition;

    private RelativeLayout contentLayout;
    private boolean keyboardVisible;
    /**
     * The file picker starts at the external storage root. Entering a folder or choosing "Up"
     * changes it and keeps the change for later calls.
     */
    private File currentFolder = new File(Environment.getExternalStorageDirectory() + "" );
    private String selectedFileName;
    private TextView totalBytesView;
    private TagAccessCommand.Action pendingNfcAction;

    private String errorMessage = "Read error / Tag type not support \n Please tap again to ensure !";
    private FileEntry[] entries;
    private boolean pendingReload = false;
    private ImageButton actionButton;
    private ListView listView;

    @Override
    public boolean a(MenuItem item) {
        Intent intent;
        AlertDialog.Builder dialogBuilder;
        AlertDialog alertDialog;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menuphonebook_add_record:
                intent = new Intent(o(), SelectMessageTypeActivity.class);
                // Request code 4 here and 6 for the backup screen tell the two results apart.
                startActivityForResult(intent,4);
                return true;
            case R.id.menuphonebook_import_all:
                // When isReady() returns true, import, open folder and export only show a toast
                // and go no further.
                if(NFCApplication.getInstance().isReady() == true) {
                    Toast.makeText(m(), "Only support Pro version !", Toast.LENGTH_LONG).show();
                } else {
                    showFilePicker();
                }
                return true;
            case R.id.open_folder:
                if(NFCApplication.getInstance().isReady() == true) {
                    Toast.makeText(m(), "Only support Pro version !", Toast.LENGTH_LONG).show();
                } else {
                    intent = new Intent(m(), ViewFolderActivity.class);
                    a(intent);
                }
                return true;
            case R.id.question:
                Intent detailIntent = new Intent(m(), TopicActivity.class);
                detailIntent.putExtra("TEXTID",R.string.ndef_record_page);
                a(detailIntent);
                return true;
            case R.id.type_not_support_question:
                Toast.makeText(m(), "type not support",Toast.LENGTH_SHORT).show();
                return true;
            case R.id.close_program:
                // finish your activity here
                o().finish();
                return true;

            case R.id.menuphonebook_clear_list:
                // An empty list gets no confirm dialog.
                if(records.size() == 0){
                    return true;
                } else {
                    dialogBuilder = new AlertDialog.Builder(activity);
                    dialogBuilder.setCancelable(false).setTitle("Confirm clear records ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    records.clear();
                                    adapter.notifyDataSetChanged();
                                    // The label is set directly because the list is known to be
                                    // empty, so no byte count is needed.
                                    totalBytesView.setText(" (0 bytes)");
                                    dialog.cancel();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialog = dialogBuilder.create();
                    alertDialog.show();
                }
                break;
            case R.id.menuphonebook_export_all:
                if(NFCApplication.getInstance().isReady() == true) {
                    Toast.makeText(m(), "Only support Pro version !", Toast.LENGTH_LONG).show();
                    return true;
                }
                if(records == null || records.size() <= 0) {
                    Toast.makeText(m(), "No record to export !", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // Exports go to a fixed subfolder of external storage, named by FileNameUtil plus
                // ".ndef". Import only accepts that extension.
                String baseName = FileNameUtil.generateFileBaseName();
                String fileName = baseName + ".ndef";
                final String exportPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NFC eSuper/" + fileName;

                dialogBuilder = new AlertDialog.Builder(activity);
                dialogBuilder.setCancelable(true).setTitle("Confirm export all to file ?")
                        .setMessage("File path: " + exportPath)
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File fileToSave = new File(exportPath);
                        FileOutputStream os;
                        ObjectOutputStream oos;
                        try {
                            os = new FileOutputStream(fileToSave);
                            oos= new ObjectOutputStream(os);
                            // The whole list goes in as a single serialized object. Import casts
                            // it back to ArrayList, so the written object must stay a list of
                            // NdefRecordBase.
                            oos.writeObject(records);
                            os.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(m(), "File exported successfully", Toast.LENGTH_SHORT).show();
                        dialog.cancel();
                    }
                });
                alertDialog = dialogBuilder.create();
                alertDialog.show();
                break;
            case R.id.menuphonebook_save_all:
                if(records.size() == 0){
                    return true;
                } else {
                    dialogBuilder = new AlertDialog.Builder(activity);
                    dialogBuilder.setCancelable(false).setTitle("Confirm save all records ?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Each record becomes one cache row: a type tag plus the hex
                                    // of its payload. Records are not removed from the list
                                    // afterwards.
                                    for(int i=0;i<records.size();i++) {
                                        NfcDatabaseHelper cache = NFCApplication.getInstance().getCache();
                                        NdefSimpleType type = records.get(i).getType();
                                        byte[] payload;
                                        // Each cast depends on getType() matching the record's
                                        // class. Types not listed here are skipped without a
                                        // message.
                                        switch ((NdefSimpleType) type) {
                                            case NDEF_SIMPLE_MSG_TYPE_TEXT:
                                                payload = ((TextMessage) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new NdefRecord2("TEXT",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_URI:
                                                payload = ((UriRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new NdefRecord2("URI",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_PHONE:
                                                payload = ((PhoneRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new NdefRecord2("PHONE",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_SMS:
                                                payload = ((SmsRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new NdefRecord2("SMS",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_MAIL:
                                                payload = ((MailRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new NdefRecord2("MAIL",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_VCARD:
                                                payload = ((VCardPayload) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new NdefRecord2("VCARD",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_SP:
                                                payload = ((SmartPoster) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new NdefRecord2("SP",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_MIME:
                                                payload = ((MimeRecord) records.get(i)).getPayload();

                                                // MIME rows hold text, not hex: type, "/", subtype,
                                                // then the payload read as UTF-8, with no separator
                                                // before the payload. For example "text" + "/" +
                                                // "plain" + "hi" gives "text/plainhi".
                                                String mainType = ((MimeRecord) records.get(i)).getMainType();
                                                String subType = ((MimeRecord) records.get(i)).getSubType();
                                                String dataStr = null;
                                                try {
                                                    dataStr = new String(payload, "UTF-8");
                                                } catch (UnsupportedEncodingException e) {
                                                    e.printStackTrace();
                                                }
                                                String concat = mainType +"/"+ subType + dataStr;
                                                cache.insertNdefRecord(new NdefRecord2("MIME",concat));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_GEOLOCATION:
                                                payload = ((GeoLocationRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new NdefRecord2("GEO",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_AAR:
                                                payload = ((AarRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new NdefRecord2("AAR",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_BTHANDOVER:
                                                payload = ((BluetoothHandoverRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new NdefRecord2("BT",HexUtil.toHex(payload)));
                                                break;
                                            case NDEF_SIMPLE_MSG_TYPE_WIFIHANDOVER:
                                                payload = ((WifiHandoverRecord) records.get(i)).getPayload();
                                                cache.insertNdefRecord(new NdefRecord2("WIFI",HexUtil.toHex(payload)));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    Toast.makeText(m(), "All records saved", Toast.LENGTH_SHORT).show();
                                    dialog.cancel();
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    alertDialog = dialogBuilder.create();
                    alertDialog.show();
                }
                break;
            case R.id.menuphonebook_open_backup:
                intent = new Intent(o(), BackupActivity.class);
                startActivityForResult(intent,6);
                return true;
            default:
                break;
        }
        return true;
    }


    /**
     * Rescans currentFolder, then shows it as a pick list. If the folder is empty or missing, no
     * dialog appears. Picking a folder or "Up" calls this again for the new folder.
     */
    public void showFilePicker() {
        scanFolder();
        if ((entries != null) && (entries.length > 0)) {
            ArrayAdapter<FileEntry> fileAdapter = new ArrayAdapter<FileEntry>(
                    o(),
                    android.R.layout.simple_list_item_1,
                    android.R.id.text1,
                    entries
            ) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View cv =  super.getView(position, convertView, parent);
                    TextView tv = (TextView) cv.findViewById(android.R.id.text1);
                    tv.setCompoundDrawablesWithIntrinsicBounds(entries[position].iconRes, 0, 0, 0);
                    // Turns 3dp into pixels, rounded to nearest. At density 2.625 this is 3 ×
                    // 2.625 + 0.5 = 8.375, which becomes 8 px.
                    tv.setCompoundDrawablePadding((int) ((3 * MessageListFragment.this.p().getDisplayMetrics().density) + 0.5f));
                    return cv;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(o());
            builder.setTitle("Select file");
            builder.setAdapter(fileAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes entries as shown, so when not at the root, index 0 is the "Up"
                    // entry.
                    selectedFileName = entries[which].fileName;

                    File filesInFolder = new File(currentFolder + "/" + selectedFileName);
                    if (filesInFolder.isDirectory() == true) {
                        // Entering a folder leaves the root and pushes its name, so "Up" can undo
                        // it later.
                        atRootFolder = false;
                        folderStack.add(selectedFileName);
                        entries = null;
                        currentFolder = new File(filesInFolder + "");
                        showFilePicker();
                    } else {
                        // "Up" only counts as the back entry when no real file of that name exists
                        // in the folder. A real "Up" file is treated like any other file.
                        if (selectedFileName.equalsIgnoreCase("Up") && !filesInFolder.exists()) {
                            String s = folderStack.remove(folderStack.size() - 1);
                            // Cuts the path at the last place the popped name appears.
                            // "/storage/x/a/b" with "b" popped gives "/storage/x/a/", and the
                            // trailing slash is harmless to File.
                            currentFolder = new File(currentFolder.toString().substring(0,
                                    currentFolder.toString().lastIndexOf(s)));
                            entries = null;
                            if (folderStack.isEmpty()) {
                                atRootFolder = true;
                            }
                            showFilePicker();
                        } else {
                            String selectedData = filesInFolder.getAbsolutePath().toString();
                            if (selectedData.length() <= 0) {
                                return;
                            } else {
                                String fileName = filesInFolder.getName();
                                // This takes the text after the last dot: "list.ndef" gives
                                // "ndef". A name with no dot is taken whole, so a file named just
                                // "ndef" also matches. The match is case-sensitive.
                                String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
                                if(extension.equals("ndef")) {
                                    FileInputStream is;
                                    ObjectInputStream ois;
                                    List<NdefRecordBase> importedRecords;
                                    try {
                                        is = new FileInputStream(selectedData);
                                        // Every class descriptor in the stream, including
                                        // superclasses, must pass isImportableClass before it is
                                        // loaded. Anything else stops the read with
                                        // InvalidClassException, which the catch below only logs.
                                        ois = new ObjectInputStream(is) {
                                            @Override
                                            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                                if (!isImportableClass(desc.getName())) {
                                                    throw new InvalidClassException(desc.getName(), "Unexpected class in record file");
                                                }
                                                return super.resolveClass(desc);
                                            }
                                        };
                                        importedRecords = (ArrayList<NdefRecordBase>) ois.readObject();
                                        is.close();
                                        // Imported records are added after the existing ones, not
                                        // swapped in for them. An empty or null result leaves the
                                        // list as it was.
                                        if (importedRecords != null && importedRecords.size() > 0) {
                                            for (int i=0; i< importedRecords.size(); i++) {
                                                records.add(importedRecords.get(i));
                                            }
                                        }
                                        adapter = new RecordAdapter(activity, records);
                                        // The list is cleared of its old adapter first, then given
                                        // a new one over the same records list.
                                        listView.setAdapter(null);
                                        listView.setAdapter(adapter);
                                        adapter.updateTotalBytes();
                                        Toast.makeText(m(), "File imported successfully", Toast.LENGTH_SHORT).show();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(m(), "File format not match !", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }
                    }
                }
            });

            builder.show();
        }
    }

    /**
     * Allow-list check for deserialized class names. Array names are reduced to their element type
     * first. For example "[[B" gives "B", and "[Ljava.lang.String;" gives "java.lang.String".
     */
    private static boolean isImportableClass(String name) {
        String element = name;
        boolean isArray = false;
        while (element.startsWith("[")) {
            element = element.substring(1);
            isArray = true;
        }
        if (isArray) {
            // An element name of one letter after "[" is a primitive array such as "[B" or "[I".
            // These are always accepted.
            if (element.length() == 1) {
                return true;
            }
            if (element.startsWith("L") && element.endsWith(";")) {
                element = element.substring(1, element.length() - 1);
            }
        }
        // java.lang.Enum is needed because enum constants such as NdefSimpleType carry it as their
        // superclass descriptor. java.lang.Number is needed because the boxed number types list it
        // as theirs.
        return element.startsWith("com.telrovia.")
                || element.equals("java.util.ArrayList")
                || element.equals("java.lang.Enum")
                || element.equals("java.lang.String")
                || element.equals("java.lang.Number")
                || element.equals("java.lang.Boolean")
                || element.equals("java.lang.Character")
                || element.equals("java.lang.Byte")
                || element.equals("java.lang.Short")
                || element.equals("java.lang.Integer")
                || element.equals("java.lang.Long")
                || element.equals("java.lang.Float")
                || element.equals("java.lang.Double");
    }

    /**
     * Fills entries with the visible files and folders of currentFolder, and puts an "Up" entry
     * first when below the root. If the folder still does not exist after mkdirs, entries is left
     * as it was.
     */
    public void scanFolder() {
        try {
            // Tries to create the folder so a fresh path can still be listed. A refused attempt is
            // ignored, and the exists() check below decides what happens.
            currentFolder.mkdirs();
        }
        catch(SecurityException e) { }

        if (currentFolder.exists() == true) {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    // Hidden entries, such as dot-files, are left out.
                    return ((sel.isFile() || sel.isDirectory()) && !sel.isHidden());
                }
            };

            String[] fileList1 = currentFolder.list(filter);
            entries = new FileEntry[fileList1.length];
            for (int i = 0; i < fileList1.length; i++) {
                entries[i] = new FileEntry(fileList1[i], R.drawable.ic_inbox_grey_600_24dp);

                File sel = new File(currentFolder, fileList1[i]);
                if (sel.isDirectory()) {
                    entries[i].iconRes = R.drawable.ic_folder_open_grey_600_24dp;
                }
            }

            // The list is shifted right by one so "Up" sits at index 0. The click handler depends
            // on that position.
            if (!atRootFolder) {
                FileEntry[] tmpList = new FileEntry[entries.length + 1];
                for (int i = 0; i < entries.length; i++) {
                    tmpList[i + 1] = entries[i];
                }
                tmpList[0] = new FileEntry("Up", R.drawable.ic_arrow_back_grey_600_24dp);
                entries = tmpList;
            }
        }
    }

    private class FileEntry {
        public String fileName;
        public int iconRes;

        public FileEntry(String fileName, Integer iconId) {
            this.fileName = fileName;
            this.iconRes = iconId;
        }

        //this will render in the ListView
        @Override
        public String toString() {
            return fileName;
        }
    }

    /**
     * rootView must already be inflated. This ends with refreshList, which sets the first adapter
     * and the empty view.
     */
    public void initViews() {
        totalBytesView = (TextView)rootView.findViewById(R.id.total_byte);
        listView = (ListView)rootView.findViewById(R.id.listview5);
        contentLayout = (RelativeLayout)rootView.findViewById(R.id.relativelayout2);
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentLayout.getWindowVisibleDisplayFrame(r);

                int screenHeight = contentLayout.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                // The keyboard counts as open when it covers over 15% of the root height. For
                // example, a 2000 px root with a visible bottom at 1400 leaves 600 px, which is
                // more than 300, so it counts as open.
                if (keypadHeight > screenHeight * 0.15) {
                    // keyboard is opened
                    keyboardVisible = true;
                } else {
                    // keyboard is closed
                    keyboardVisible = false;
                }
            }
        });
        actionButton = (ImageButton) rootView.findViewById(R.id.btnimg1);
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.btnWriteTag);
        // On devices without NFC, the write header is hidden and never gets a click handler.
        if (!o().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            headerLayout.setVisibility(View.GONE);
        } else {
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int count = adapter.getCount();
                    if (count == 0) {
                        Toast.makeText(activity, " No record to write !", Toast.LENGTH_LONG).show();
                    } else {
                        AlertDialog alertDialog;
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                        dialogBuilder.setCancelable(false).setTitle("Confirm overwrite tag with new data?")
                                .setMessage("It will delete all old data in tag and cannot recover.")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pendingNfcAction = TagAccessCommand.Action.WRITE_NDEF_FILE;
                                        Intent intent = new Intent(o(), WaitForNFCTapActivity.class);
                                        intent.putExtra("WAIT_FOR_TAP_ACTION", pendingNfcAction);
                                        intent.putExtra("fromMenuphonebookScreen",true);
                                        // The list goes to the tap screen as a Serializable extra.
                                        // This works because records is an ArrayList.
                                        intent.putExtra("arrayToWrite",(Serializable)records);
                                        MessageListFragment.this.a(intent);
                                        dialog.cancel();
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog = dialogBuilder.create();
                        alertDialog.show();
                    }
                }
            });
        }

        refreshList();

    }

    /**
     * Loads the records of the tag's selected parser into the list. It runs only while debugFlag
     * is set, and at most once each time it is set.
     */
    public void handleTag(NfcTag tag) {
    	if(debugFlag) {
    		NdefRecordBase rtdType = null;
	        // An index of -1 means no readable record. The list is emptied, the error text goes
	        // into the empty view, and writing is hidden.
	        if (tag.getSelectedIndex() == -1) {
	            records.clear();
	            emptyView.setText(errorMessage);
	            adapter = new RecordAdapter(activity, records);
	            listView.setAdapter(adapter);
	            adapter.updateTotalBytes();
	            headerLayout.setVisibility(View.GONE);
	        } else {
	            headerLayout.setVisibility(View.VISIBLE);
	            NdefRecordParser parsedNdefRecord = tag.getParser(tag.getSelectedIndex());
	            if (parsedNdefRecord != null) {
	                rtdType = parsedNdefRecord.getRecord();
	            }
	            NdefSimpleType type = NdefSimpleType.NDEF_SIMPLE_MSG_TYPE_EMPTY;
	
	            if (rtdType != null) {
	                type = rtdType.getType();
	                NdefRecordParser.findTypeName(type);
	            }
	
	            switch (type) {
	                case NDEF_SIMPLE_MSG_TYPE_EMPTY:
	                    records.clear();
	                    refreshList();
	                    break;
	                case NDEF_SIMPLE_MULTIPLE_RECORD:
	                    emptyView.setText("- No record -");
	                    records.clear();
	                    List<NdefRecordBase> arrayList = ((MultipleRecord) rtdType).getRecords();
	                    // The new adapter is built on the empty list, and the records are added
	                    // after it. updateTotalBytes then notifies the adapter so the added rows
	                    // and their byte total appear.
	                    refreshList();
	                    records.addAll(arrayList);
	                    adapter.updateTotalBytes();
	                    break;
	                default:
	
	                    break;
	            }
	        }

	        debugFlag =false;
    	}
    }

    /**
     * Looks up the empty view again and binds a new adapter over the same records list. After
     * this, the adapter field always points at the adapter the list view shows.
     */
    public void refreshList() {
        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        adapter = new RecordAdapter(activity, records);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        adapter.updateTotalBytes();
    }

    /**
     * Adapter over the list it is given. It keeps that list object, so the fragment's later
     * changes to records reach it.
     */
    public class RecordAdapter extends BaseAdapter {
        private List<NdefRecordBase> records = null;
        private Context context;
        private LayoutInflater inflater;

        public RecordAdapter(Context context, List<NdefRecordBase> records) {
            this.context = context;
            this.records = records;
            inflater = LayoutInflater.from(this.context);
        }

        /**
         * Notifies and counts through the fragment's adapter field, not this instance. Call it on
         * the adapter that field currently holds, or the count and the list can differ.
         */
        public void updateTotalBytes() {
            adapter.notifyDataSetChanged();
            int count = ((RecordAdapter) adapter).getCount();
            int totalSize = 0;
            for (int i=0; i<count; i++) {
                int recordSize = records.get(i).getSize();
                totalSize += recordSize;
            }
            totalBytesView.setText(" (" + String.valueOf(totalSize) + " bytes)");
        }

        public int getCount() {
            return records.size();
        }

        public Object getItem(int position) {
            return records.get(position);
        }

        public long getItemId(int pPosition) {
            // The id is the index of the first equal record, so records that compare equal share
            // one id.
            return records.indexOf(getItem(pPosition));
        }

        @Override
        public int getItemViewType(int position) {
            return records.get(position).getType().ordinal();
        }

        private class MimeHolder extends RecordHolder {
            TextView typeView;
            TextView dateView;
            TextView contentView;
            TextView sizeView;
            TextView numberView;
            LinearLayout layout;
        }

        private class DetailHolder extends RecordHolder {
            TextView numberView;
            TextView dateView;
            TextView extraView;
            TextView latitudeView;
            TextView contentView;
            TextView sizeView;
            LinearLayout layout;

            public DetailHolder() {
                super();
            }
        }

        private class BtHolder extends RecordHolder {
            TextView statusView;
            TextView dateView;
            TextView deviceView;
            TextView addressView;
            TextView sizeView;
            LinearLayout layout;

            public BtHolder() {
                super();
            }
        }
    }

    @Override
	public void d() {
		super.d();

	}

    @Override
	public void d(Bundle savedInstanceState) {
		super.d(savedInstanceState);
    	NfcTag tag = NFCApplication.getInstance().getCurrentTag();
		if (tag != null) {
			handleTag(tag);
		}
	}

    @Override
    public void e() {
        super.e();
    }

    @Override
    public void g() {
        super.g();

    }

	@Override
	public void y() {
		super.y();
            InputMethodManager imm = (InputMethodManager) o().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Toggles the soft keyboard only when the layout listener last saw it open.
            if (keyboardVisible) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }

	}

	@Override
	public void z() {
		super.z();
	}

	/**
	 * pos must be a valid index into records, or remove throws. The view is then rebound and the
	 * byte total recounted.
	 */
	public void removeRecord(int pos) {
		records.remove(pos);
        adapter = new RecordAdapter(activity, records);
        listView.setAdapter(null);
        listView.setAdapter(adapter);
        adapter.updateTotalBytes();
    }

}
