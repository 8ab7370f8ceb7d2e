/*
 * Shows a product-record form whose layout binds no fields, and builds a ProductRecord from a
 * fixed text, so buildRecord's output does not depend on anything entered. A pending record set
 * through setRecord is passed to showRecord at onPause and then cleared.
 */
package com.telrovia.ndef;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telrovia.demo.R;

import java.io.UnsupportedEncodingException;

public class ProductRecordFragment extends NdefFragmentBase {

    private View rootView=null;
    ProductRecord pendingRecord = null;

    public static ProductRecordFragment newInstance(boolean enabled) {
        ProductRecordFragment fragment = new ProductRecordFragment();
        fragment.setRecord((ProductRecord) null);
        fragment.setEnabled(enabled);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

            // attachToRoot is false; the fragment manager attaches the returned view.
            rootView = inflater.inflate(R.layout.fragment_ndef_productrecord, container, false);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem doneMenu = menu.findItem(R.id.action_done);
        // The done item may be absent from the host's menu, hence the null check.
        if (doneMenu != null)
            doneMenu.setVisible(true);
    }

    public void setRecord(ProductRecord record) {
        pendingRecord = record;
    }

    public void showRecord(NdefRecordBase record) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public NdefRecordBase buildRecord() {
        ProductRecord productrecord=null;

        byte[] bytes=null;
        // UTF-8 is a charset every Java platform must support, so the catch does not run in
        // practice and bytes is non-null: each call returns a record with the 7-byte payload of
        // "Testing".
        try {
            bytes = "Testing".getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(bytes!=null)
            productrecord=new ProductRecord(bytes);

        return productrecord;
    }

    @Override
    public void onPause() {
        super.onPause();
        // showRecord has an empty body, so this only clears pendingRecord.
        if (pendingRecord != null) {
            showRecord(pendingRecord);
            pendingRecord = null;
        }
    }
}
