/*
 * Shows details of the tag held by NFCApplication: its registered name, type, UID, manufacturer,
 * memory size, technologies, and access and size data that depend on the type. onCreateView
 * inflates the layout once and findViews binds every field, then onResume calls updateTagInfo with
 * the current tag. Each update steps a three-image icon cycle and switches between two panels by
 * tag type: infoLayout for type 4A and type V, and nxpLayout for types 1 and 2. The options menu
 * opens other screens of the app or closes the host activity.
 */
package com.telrovia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovia.NFC.CardInfo;
import com.telrovia.NFC.NFCApplication;
import com.telrovia.NFC.NdefLockTable;
import com.telrovia.NFC.NfcTag;
import com.telrovia.nfcv.TypeVTag;
import com.telrovia.nfcv.TypeVInfo;
import com.telrovia.demo.InformationActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.TagListActivity;
import com.telrovia.demo.TagStatisticActivity;
import com.telrovia.demo.TopicActivity;
import com.telrovia.demo.UidActivity;
import com.telrovia.demo.ViewFolderActivity;
import com.telrovia.ndef.MessageWriter;
import com.telrovia.util.RegisteredTag;

import java.util.List;

public class TagInfoFragment extends android.support.v4.app.Fragment {
    private View rootView = null;
    private int lastState = 0;

    NdefLockTable tagData = null;

    private TextView tagTypeView;
    private TextView uidView;
    private TextView manufacturerView;
    private TextView partNumberView;
    private TextView writableView;
    private TextView readOnlyView;
    private TextView readAccessView;
    private TextView writeAccessView;
    private TextView ndefMessageCountView;
    private TextView ndefRecordCountView;
    private TextView currentSizeView;
    private TextView memorySizeView;
    private TextView technologyView;
    private TextView tagNameView;

    private ImageView tagImageView;
    /**
     * Position in the icon cycle: 0, 1 or 2; each updateTagInfo call advances it by one, and after
     * 2 it wraps to 0.
     */
    private int animationStep = 0;

    /**
     * infoLayout holds the access and size fields for type 4A and type V tags, and nxpLayout holds
     * the writable and read-only fields for types 1 and 2.
     */
    private LinearLayout infoLayout;
    private LinearLayout nxpLayout;

    public TagInfoFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates only on the first call and reuses the view afterwards, so the fields filled in
        // by findViews() stay bound to the view that is returned.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tag_info, container, false);
            // findViews() looks up children of rootView, so it must run after the inflate above.
            findViews();
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    /**
     * Refreshes the display from the given tag. It depends on findViews() having run, because tagImageView
     * is used before the null check. A null tag still advances the icon but leaves every text
     * field unchanged.
     */
    public void updateTagInfo(NfcTag currentTag) {
        // Successive calls show light blue, black, then red, then start over; e.g. three calls
        // from step 0 end showing red with the step back at 0.
        if (animationStep == 0) {
            tagImageView.setImageResource(R.drawable.ic_nfc_light_blue_a700_18dp);
            animationStep++;
        } else if (animationStep == 1) {
            tagImageView.setImageResource(R.drawable.ic_nfc_black_18dp);
            animationStep++;
        } else {
            tagImageView.setImageResource(R.drawable.ic_nfc_red_600_18dp);
            animationStep = 0;
        }

        if (currentTag != null) {
            // Tag name
            String uid = currentTag.getUid();
            if (uid != null && uid.length() > 0) {
                List<RegisteredTag> registeredTags = NFCApplication.getInstance().getCache().getTagNames();
                // Cleared first, so a tag that is not registered shows no name left over from an
                // earlier tag.
                tagNameView.setText("");
                if ((registeredTags != null) && (registeredTags.size() > 0)) {
                    // Walks from the last entry to the first and overwrites the name on each
                    // match, so if a UID is registered more than once, the lowest index wins; e.g.
                    // matches at 1 and 3 show entry 1's name.
                    for (int i = (registeredTags.size() - 1); i >= 0; i--) {
                        if (uid.equals(registeredTags.get(i).getUid())) {
                            tagNameView.setText(registeredTags.get(i).getName());
                        }
                    }
                }
            }


            Boolean isUnknownType = false;
            if (currentTag.getTagType() == NfcTag.TagType.NFC_TAG_TYPE_4A) {
                // The switch happens only when infoLayout is hidden; if it is already visible,
                // nxpLayout is left as it is.
                if (infoLayout.getVisibility() != View.VISIBLE) {
                    infoLayout.setVisibility(View.VISIBLE);
                    nxpLayout.setVisibility(View.GONE);
                }
                NdefLockTable lockTable = (NdefLockTable) currentTag.getAccessData();
                CardInfo cardInfo = (CardInfo) currentTag.getInfoData();
                // A file index of -1 means no current file; in that case the access and size
                // fields keep their previous text.
                if (lockTable != null && currentTag.getCurrentFileIndex() != -1) {
                    // Any non-zero access value counts as locked; only 0 shows "No lock".
                    if (lockTable.getReadAccess(currentTag.getCurrentFileIndex()) != 0) {
                        readAccessView.setText("Locked");
                    } else {
                        readAccessView.setText("No lock");
                    }

                    if (lockTable.getWriteAccess(currentTag.getCurrentFileIndex()) != 0) {
                        writeAccessView.setText("Locked");
                    } else {
                        writeAccessView.setText("No lock");
                    }

                    // The file index comes from NFCApplication's current tag, which is the tag
                    // that onResume passes in; if no writer is found, the size and record count
                    // keep their old text.
                    MessageWriter tempMessageWriter = currentTag.getMessageWriter(NFCApplication.getInstance().getCurrentTag().getCurrentFileIndex());
                    if (tempMessageWriter != null) {
                        currentSizeView.setText(String.valueOf(tempMessageWriter.getCurrentSize()) + " bytes");
                        ndefRecordCountView.setText(String.valueOf(tempMessageWriter.getRecordCount()));
                    }

                }
            } else if (currentTag.getTagType() == NfcTag.TagType.NFC_TAG_TYPE_V) {
                if (infoLayout.getVisibility() != View.VISIBLE) {
                    infoLayout.setVisibility(View.VISIBLE);
                    nxpLayout.setVisibility(View.GONE);
                }

                TypeVTag typeVTag = (TypeVTag) currentTag.getAccessData();
                TypeVInfo typeVInfo = (TypeVInfo) currentTag.getInfoData();
                if ((typeVTag != null) && (currentTag.getCurrentFileIndex() != -1)) {
                    // The raw access values are shown as two-digit hex, e.g. 5 becomes "0x05" and
                    // 255 becomes "0xFF".
                    readAccessView.setText(String.format("0x%02X", typeVTag.getReadAccess()));
                    writeAccessView.setText(String.format("0x%02X", typeVTag.getWriteAccess()));

                    MessageWriter tempMessageWriter = currentTag.getMessageWriter(NFCApplication.getInstance().getCurrentTag().getCurrentFileIndex());
                    if (tempMessageWriter != null) {
                        currentSizeView.setText(String.valueOf(tempMessageWriter.getCurrentSize()) + " bytes");
                        ndefRecordCountView.setText(String.valueOf(tempMessageWriter.getRecordCount()));
                    }
                }

            } else if ((currentTag.getTagType() == NfcTag.TagType.NFC_TAG_TYPE_2) ||
                    (currentTag.getTagType() == NfcTag.TagType.NFC_TAG_TYPE_1)) {
                // Same one-way switch as above, in the other direction: nothing changes while
                // nxpLayout is already visible.
                if (nxpLayout.getVisibility() != View.VISIBLE) {
                    infoLayout.setVisibility(View.GONE);
                    nxpLayout.setVisibility(View.VISIBLE);
                }

                String isWritable;
                String isReadOnly;
                if (currentTag.isWritable()) {
                    isWritable = "Yes";
                } else {
                    isWritable = "No";
                }

                if (currentTag.isReadOnly()) {
                    isReadOnly = "Yes";
                } else {
                    isReadOnly = "No";
                }

                writableView.setText(isWritable);
                readOnlyView.setText(isReadOnly);
            } else if (currentTag.getTagType() == NfcTag.TagType.NFC_TAG_TYPE_UNKNOWN) {
                // An unknown type hides both panels and sets the flag, so the common fields below
                // keep whatever the previous tag left in them.
                infoLayout.setVisibility(View.GONE);
                nxpLayout.setVisibility(View.GONE);
                isUnknownType = true;
            } else {
                // Any other type also hides both panels but, unlike the unknown type, still fills
                // in the common fields below.
                infoLayout.setVisibility(View.GONE);
                nxpLayout.setVisibility(View.GONE);
            }

            if (isUnknownType == false) {
                ndefMessageCountView.setText(String.valueOf(currentTag.getNdefMessageCount()));
                tagTypeView.setText(currentTag.getTypeName());
                uidView.setText(currentTag.getUid());
                manufacturerView.setText(currentTag.getManufacturer());
                partNumberView.setText(currentTag.getPartNumber());
                // A size of 0 is shown as "unknown"; otherwise, e.g., 512 is shown as "512 bytes".
                if (currentTag.getMemorySize() == 0) {
                    memorySizeView.setText("unknown");
                } else {
                    memorySizeView.setText(String.valueOf(currentTag.getMemorySize() + " bytes"));
                }

                // One technology per line.
                technologyView.setText(TextUtils.join("\n", currentTag.getTechList()));
            }
        }
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.open_folder:
                // When isReady() is true, only a toast is shown; when it is false, the folder
                // viewer opens.
                if (NFCApplication.getInstance().isReady()) {
                    Toast.makeText(getContext(), "Only support Pro version !", Toast.LENGTH_LONG).show();
                } else {
                    Intent intentFolder = new Intent(getContext(), ViewFolderActivity.class);
                    startActivity(intentFolder);
                }

                break;

            case R.id.close_program:
                getActivity().finish();
                break;
            case R.id.question:
                Intent helpIntent = new Intent(getContext(), TopicActivity.class);
                // The help screen receives the string resource id of its text through the TEXTID
                // extra.
                helpIntent.putExtra("TEXTID", R.string.tag_info_help);
                startActivity(helpIntent);
                break;
            case R.id.information:
                Intent infoIntent = new Intent(getContext(), InformationActivity.class);
                startActivity(infoIntent);
                break;
            case R.id.tag_history_list:
                // Show UID list
                Intent uidIntent = new Intent(getActivity(), UidActivity.class);
                startActivity(uidIntent);
                break;
            case R.id.tag_name_list:
                // Show the tag name list
                Intent taglistIntent = new Intent(getContext(), TagListActivity.class);
                startActivity(taglistIntent);
                break;

            case R.id.tag_statistic_list:
                Intent tagStatisticIntent = new Intent(getActivity(), TagStatisticActivity.class);
                startActivity(tagStatisticIntent);
                break;

            default:
                break;
        }

        // Returns true for every item, unmatched ones included, so the selection is always
        // reported as handled here.
        return true;
    }

    @Override
    public void onResume() {
        // Update tag details
        updateTagInfo(NFCApplication.getInstance().getCurrentTag());
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Must run after rootView is inflated, because every lookup is a child of it; updateTagInfo
     * uses these fields without checking them.
     */
    public void findViews()
    {
        tagTypeView = (TextView) rootView.findViewById(R.id.txt_tag_type);
        uidView = (TextView) rootView.findViewById(R.id.txt_uid);
        manufacturerView = (TextView) rootView.findViewById(R.id.txt_manu);
        partNumberView = (TextView) rootView.findViewById(R.id.txt_part_num);
        readAccessView = (TextView) rootView.findViewById(R.id.txt_read_access);
        writeAccessView = (TextView) rootView.findViewById(R.id.txt_write_access);
        ndefMessageCountView = (TextView) rootView.findViewById(R.id.txt_num_ndef_mess);
        memorySizeView = (TextView) rootView.findViewById(R.id.txt_mem_size);
        technologyView = (TextView) rootView.findViewById(R.id.txt_techno);
        currentSizeView = (TextView) rootView.findViewById(R.id.txt_cur_size);
        ndefRecordCountView = (TextView) rootView.findViewById(R.id.txt_num_ndef_rec);
        tagImageView = (ImageView) rootView.findViewById(R.id.taginfoimgId);
        tagNameView = (TextView) rootView.findViewById(R.id.tagnameId);
        writableView = (TextView) rootView.findViewById(R.id.txt_writable);
        readOnlyView = (TextView) rootView.findViewById(R.id.txt_readonly);

        infoLayout = (LinearLayout) rootView.findViewById(R.id.infoFragmentLinearLayout);
        nxpLayout = (LinearLayout) rootView.findViewById(R.id.nxptag_linearlayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
