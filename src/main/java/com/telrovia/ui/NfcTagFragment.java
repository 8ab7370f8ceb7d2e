package com.telrovia.ui;

import android.os.Bundle;
import android.support.v4.app.m;
import android.support.v4.app.q;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrovia.NFC.NfcTag;
import com.telrovia.demo.R;
import com.telrovia.ndef.MessageWriter;
import com.telrovia.ndef.NdefErrorCode;

/**
 * Shows either the record list (tag "ndefrecord") or the unlock screen (tag "lockread") in
 * framelayoutId3, chosen per tag result.
 */
public class NfcTagFragment extends BaseNfcFragment
{
    private View rootView = null;
    
    /**
     * The keys "someInt" and "someTitle" must match those read back into index and title.
     */
    public static NfcTagFragment newInstance(int first, String title)
    {
        NfcTagFragment f = new NfcTagFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", first);
        args.putString("someTitle", title);
        f.g(args);
        return f;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated once and then reused. The list fragment is added only on that first
        // inflation, so recreating the view adds no duplicate.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_ndef_record, container, false);
            q transaction = r().a();
            transaction.b(R.id.framelayoutId3, new MessageListFragment(), "ndefrecord");
            transaction.a((String) null);

            transaction.d();
        }
        
        return rootView;
    }

    @Override
    public void a(Bundle savedInstanceState)
    {
        super.a(savedInstanceState);

        // index falls back to 0 when the argument is missing.
        index = i().getInt("someInt", 0);
        title =  i().getString("someTitle");
    }

    @Override
    public void onNfcResult(NfcTag result)
    {
        MessageWriter writer = null;
        MessageListFragment mlvf;
        
        // -1 means no record is selected. writer stays null and the lock check below decides.
        if (result.getRecordIndex() != -1)
        {
            writer = result.getRecord(result.getRecordIndex());
        }
        
        // A record read without error always goes to the list.
        if ((writer != null) && (writer.getError() == NdefErrorCode.ERR_NDEF_OK))
        {
            q ft;
            m fm = r();

            mlvf = (MessageListFragment)(fm.a("ndefrecord"));
            if (mlvf != null)
            {
                    //add fragment only if it is not added during creation
                if (mlvf.v() == false)
                {
                    // The existing instance found by tag is re-added instead of creating a new
                    // one.
                    ft = fm.a();
                    ft.b(R.id.framelayoutId3, mlvf, "ndefrecord");
                    ft.a((String) null);
                    ft.d();
                }

                mlvf.debugFlag = true;
                mlvf.onNfcTag(result);
            }
        }
        else
        {
            // When the lock table marks the record lockable or unlockable, the unlock screen
            // replaces the list. Otherwise the list still receives the result.
            if ((result.getLockTable() != null) && (result.getLockTable().isLockable(result.getRecordIndex()) || (result.getLockTable().isUnlockable(result.getRecordIndex()))))
            {
                q ft;
                m fm = r();
                
                UnlockReadFragment rlvf = (UnlockReadFragment)(fm.a("lockread"));
                // A new unlock fragment is created only when none is registered under "lockread".
                if (rlvf == null)
                {
                    ft = fm.a();
                    ft.b(R.id.framelayoutId3, new UnlockReadFragment(), "lockread");
                    ft.a((String) null);
                    ft.d();
                } 
                else
                {
                    if (rlvf.v() == false)
                    {
                        ft = fm.a();
                        ft.b(R.id.framelayoutId3, rlvf, "lockread");	
                        ft.a((String) null);
                        ft.d();
                    }
                }
            }
            else
            {
                q ft;
                m fm = r();
                mlvf = (MessageListFragment)(fm.a("ndefrecord"));
                if (mlvf != null)
                {
                    //add fragment only if it is not added during creation
                    if (mlvf.v() == false)
                    {
                        ft = fm.a();
                        ft.b(R.id.framelayoutId3, mlvf, "ndefrecord");
                        ft.a((String) null);
                        ft.d();
                    }

                    mlvf.debugFlag = true;
                    mlvf.onNfcTag(result);
                }
            }
        }
    }

    public void setFragmentsEnabled(boolean isEnabled)
    {
        MessageListFragment mlvf;
        UnlockReadFragment rlvf;
        
        // Either child may be absent. Only the ones found are toggled.
        mlvf = (MessageListFragment)(r().a("ndefrecord"));
        rlvf = (UnlockReadFragment)(r().a("lockread"));
        
        if (mlvf != null)
        {
            mlvf.e(isEnabled);
        }
        
        if (rlvf != null)
        {
            rlvf.e(isEnabled);
        }
    }
    
    @Override
    public void d(Bundle outState)
    {
        super.d(outState);
        
    }
    @Override
    public void y()
    {
        super.y(); 
    }
    @Override
    public void z()
    {
        super.z();
    }
}
