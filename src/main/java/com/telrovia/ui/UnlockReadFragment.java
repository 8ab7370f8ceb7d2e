/*
 * Starts the unlock-read flow. A tap on the unlock button opens a password dialog whose target is
 * this fragment, so its result comes back through onActivityResult. When that result has code 101
 * and PasswordState is true, the fragment launches WaitForNFCTapActivity with the unlock-read
 * action and the entered password. The options menu opens help or the folder viewer, or closes the
 * host activity.
 */
package com.telrovia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.demo.R;
import com.telrovia.demo.TopicActivity;
import com.telrovia.demo.ViewFolderActivity;
import com.telrovia.demo.WaitForNFCTapActivity;
import com.telrovia.util.PasswordDialog;
import com.telrovia.util.TagAccessCommand;

public class UnlockReadFragment extends android.support.v4.app.Fragment {
    private View rootView = null;
    private boolean firstLoad = true;
    private RelativeLayout unlockButton;

    public UnlockReadFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_unlock_read, container, false);
        unlockButton = (RelativeLayout) rootView.findViewById(R.id.btnWriteTag);
        unlockButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                PasswordDialog passwordDialog = PasswordDialog.newInstance(getString(R.string.pw_title), getString(R.string.pw_readmsg), getString(R.string.pw_button_ok), getString(R.string.pw_button_cancel));
                // Request code 2 tags the dialog's result and must match the case in
                // onActivityResult below.
                passwordDialog.setTargetFragment(UnlockReadFragment.this, 2);
                passwordDialog.show(getFragmentManager(), "dialog");
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                // Only result code 101 with PasswordState true continues; any other code, or a
                // false state, leaves the screen as it is.
                if (resultCode == 101) {
                    Boolean passwordEntered = data.getBooleanExtra("PasswordState", false);
                    if (passwordEntered) {
                        Intent waitIntent = new Intent(getActivity(), WaitForNFCTapActivity.class);
                        waitIntent.putExtra("WAIT_FOR_TAP_ACTION", TagAccessCommand.Action.UNLOCK_READ_NDEF_FILE);
                        waitIntent.putExtra("password", data.getStringExtra("password").toString());
                        // The result of this request, code 102, is not matched in the switch
                        // above, so it falls to the default case and is ignored here.
                        startActivityForResult(waitIntent, 102);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.question:
                Intent helpIntent = new Intent(getContext(), TopicActivity.class);
                helpIntent.putExtra("TEXTID", R.string.unlock_read_page);
                startActivity(helpIntent);
                break;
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
            default:
                break;
        }

        // Returns the superclass result instead of true, so handled items are not reported as
        // consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
