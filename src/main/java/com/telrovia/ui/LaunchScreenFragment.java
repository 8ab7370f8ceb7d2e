/*
 * Handles the options menu of the screen shown before any tag has been read: each handled item
 * finishes the host activity, starts another activity or shows a toast. The view is a plain
 * inflated layout with no listeners, and the fragment opts into the options menu when created so
 * these items reach it.
 */
package com.telrovia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telrovia.NFC.NFCApplication;
import com.telrovia.demo.InformationActivity;
import com.telrovia.demo.R;
import com.telrovia.demo.TagListActivity;
import com.telrovia.demo.TagStatisticActivity;
import com.telrovia.demo.TopicActivity;
import com.telrovia.demo.UidActivity;
import com.telrovia.demo.ViewFolderActivity;

public class LaunchScreenFragment extends Fragment {

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case R.id.close_program:
                getActivity().finish();
                break;

            case R.id.information:

                startActivity(new Intent(getContext(),InformationActivity.class));
                break;

            case R.id.question:

                Intent intent = new Intent(getContext(),TopicActivity.class);
                // The help screen receives a string resource id, not the text itself, under the
                // key "TEXTID".
                intent.putExtra("TEXTID", R.string.tag_info_help);
                startActivity(intent);
                break;
            case R.id.tag_statistic_list:

                startActivity(new Intent(getActivity(),TagStatisticActivity.class));
                break;

            case R.id.tag_history_list:
                startActivity(new Intent(getActivity(),UidActivity.class));
                break;

            case R.id.tag_name_list:
                startActivity(new Intent(getContext(),TagListActivity.class));
                break;
            case R.id.open_folder:
                // When isReady() returns true a long toast is shown and the folder activity is not
                // started; only a false result opens it.
                if(NFCApplication.getInstance().isReady())
                    Toast.makeText(getContext(), "Only support Pro version !", Toast.LENGTH_LONG).show();
                else
                    startActivity(new Intent(getContext(),ViewFolderActivity.class));
                break;
        }
        // Every case ends in break, so handled items also reach the base implementation, and its
        // result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the items above are not delivered here; ReadTagFragment.setEnabledState
        // later switches it on or off.
        setHasOptionsMenu(true);
    }
    @Override
    public void onResume(){
        super.onResume();


    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_screen_tag,container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

    }

}
