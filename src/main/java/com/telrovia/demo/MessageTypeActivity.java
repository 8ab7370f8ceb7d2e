/*
 * Lets the user pick a record type, text or URL, from a list, then shows the matching editor
 * fragment in place of the list. The types list drives both the adapter's rows and the click
 * handler's switch, so a new type needs a case in each. currentFragment and the list's visibility
 * always change together: showing an editor hides the list. Back removes the editor and shows the
 * list again, and leaves the activity only when no editor is open.
 */
package com.telrovia.demo;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telrovia.ndef.LinkFragment;
import com.telrovia.ndef.NdefFragmentBase;
import com.telrovia.ndef.TextFragment;

import java.util.Arrays;
import java.util.List;

public class MessageTypeActivity extends AppCompatActivity {


    private Toolbar toolbar;
    private ListView listView;
    private MessageTypeActivity.MessageTypeAdapter adapter;
    /**
     * The order here sets the row order, and the strings are matched by value in both onItemClick
     * and getView.
     */
    private List<String> types = Arrays.asList("TEXT", "URL");

    FragmentManager fragmentManager = null;
    /**
     * This is null while the list is showing and non-null while an editor fills relativelayout1;
     * onBackPressed relies on that.
     */
    NdefFragmentBase currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_type);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The manager is kept in a field because the click listener and onBackPressed both start
        // transactions with it.
        fragmentManager = getSupportFragmentManager();


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Add a record");
        setSupportActionBar(toolbar);            // Sets the Toolbar to act as the ActionBar for this Activity window

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = (ListView) findViewById(R.id.listviewsmt);
        // A recreated activity (after a rotation, say) gets its editor back from the fragment
        // manager: the list stays hidden and Back still removes the editor.
        currentFragment = (NdefFragmentBase) fragmentManager.findFragmentById(R.id.relativelayout1);
        if (currentFragment != null)
            listView.setVisibility(View.GONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Each click starts a fresh transaction, and replace swaps out any editor already
                // in the container.
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                // Position indexes types directly because the adapter renders from the same list;
                // position 1 gives "URL".
                switch (types.get(position)) {
                    case "TEXT":
                        currentFragment=TextFragment.newInstance(false);
                        // hide the list to show the fragment
                        listView.setVisibility(View.GONE);

                        transaction.replace(R.id.relativelayout1, currentFragment,"textMessageTag");
                        // commitAllowingStateLoss lets the commit go through even after state has
                        // been saved, at the cost of losing that change if the activity is then
                        // destroyed.
                        transaction.commitAllowingStateLoss();
                        break;
                    case "URL":
                        currentFragment=LinkFragment.newInstance(false);
                        listView.setVisibility(View.GONE);

                        transaction.replace(R.id.relativelayout1, currentFragment,"urlMessageTag");
                        transaction.commitAllowingStateLoss();
                        break;
                    default:
                        break;
                }
            }
        });



        adapter = new MessageTypeActivity.MessageTypeAdapter(this, types);

        listView.setAdapter(adapter);


    }


    @Override
    public void onBackPressed() {
        // With an editor showing, Back closes only the editor; with none, it falls through to the
        // default behaviour.
        if (currentFragment!=null){
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(currentFragment);
            transaction.commit();
            currentFragment=null;
            listView.setVisibility(View.VISIBLE);
        }else
            super.onBackPressed();
    }




    /**
     * Renders each type string as a row with a title, a description and an icon; it receives the
     * activity's own types list.
     */
    public class MessageTypeAdapter extends BaseAdapter {
        List<String> types;
        Context context;

        public MessageTypeAdapter(Context context, List<String> names) {
            this.context = context;
            this.types=names;
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Object getItem(int position) {
            return types.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener relies on position, not id.
            return 0;
        }


        /**
         * Caches the row's child views so a recycled row skips repeated findViewById calls.
         */
        private class ItemViewHolder {
            TextView nameView;
            TextView descView;
            ImageButton iconButton;
        }

        @Override
        public View getView(final int position, View cellView, ViewGroup parent) {

            View rowView = cellView;

            // Inflation and view lookup happen only when the list offers no recycled row; a
            // recycled row already carries its holder in its tag.
            if (rowView == null) {

                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                rowView = inflater.inflate(R.layout.item_messtype_layout, null);

                final MessageTypeActivity.MessageTypeAdapter.ItemViewHolder holder = new MessageTypeActivity.MessageTypeAdapter.ItemViewHolder();
                holder.nameView = (TextView) rowView.findViewById(R.id.messname);
                holder.descView = (TextView) rowView.findViewById(R.id.messdesc);
                holder.iconButton = (ImageButton) rowView.findViewById(R.id.btnimg2);
                rowView.setTag(holder);
            }

            final MessageTypeActivity.MessageTypeAdapter.ItemViewHolder holder = (MessageTypeActivity.MessageTypeAdapter.ItemViewHolder) rowView.getTag();

            // Text sizes are reapplied on every bind, so a row looks the same whether it is fresh
            // or recycled.
            holder.nameView.setTextSize(18);
            holder.descView.setTextSize(15);

            String type = types.get(position);
            // A type with no case here keeps whatever text and icon the row already had.
            switch (type) {
                case "TEXT":
                    holder.nameView.setText("Text Message");
                    holder.descView.setText("Add a text message record");
                    holder.iconButton.setImageResource(R.drawable.ic_text_format_grey_300_36dp);
                    break;
                case "URL":
                    holder.nameView.setText("URL Message");
                    holder.descView.setText("Add a URL record");
                    holder.iconButton.setImageResource(R.drawable.ic_wifi_tethering_grey_300_36dp);
                    break;
                default:
            }

            return rowView;
        }
    }

}
