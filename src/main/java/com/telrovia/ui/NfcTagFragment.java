/*
 * Shows what a tag holds inside a container, choosing between a message list child fragment tagged
 * "ndefrecord" and an unlock child fragment tagged "lockread". onNfcResult sends a tag to the list
 * when its current file has an error-free message writer, to the unlock view when the lock table
 * reports that file as lockable or unlockable, and to the list otherwise. The list child is
 * created when the view is first inflated, and later results look it up by tag.
 */
package com.telrovia.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telrovia.NFC.NfcTag;
import com.telrovia.demo.R;
import com.telrovia.ndef.MessageWriter;
import com.telrovia.ndef.NdefErrorCode;

public class NfcTagFragment extends BaseNfcFragment
{
    private View rootView = null;
    
    /**
     * The index and title travel in the arguments bundle and onCreate reads them back, so the
     * fragment must be built through this factory; without arguments onCreate throws.
     */
    public static NfcTagFragment newInstance(int index, String title)
    {
        NfcTagFragment fragment = new NfcTagFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", index);
        args.putString("someTitle", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated once and then reused. The list fragment is added only on that first
        // inflation, and not at all when restored, since the restored one is kept.
        if (rootView == null)
        {
            // Inflated without attaching; the framework adds the returned view to container.
            rootView = inflater.inflate(R.layout.fragment_ndef_record, container, false);
            if (savedInstanceState != null)
                return rootView;
            // commitAllowingStateLoss lets the commit proceed even after the host state is saved,
            // at the risk of losing this transaction on restore.
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.framelayoutId3, new MessageListFragment(), "ndefrecord");
            transaction.addToBackStack(null);

            transaction.commitAllowingStateLoss();
        }
        
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A missing key gives index 0 and a null title.
        index = getArguments().getInt("someInt", 0);
        title =  getArguments().getString("someTitle");
    }

    @Override
    public void onNfcResult(NfcTag result)
    {
        MessageWriter writer = null;
        MessageListFragment listFragment;
        
        // -1 means no current file, so the writer stays null and the lock branch decides.
        if (result.getCurrentFileIndex() != -1)
        {
            writer = result.getMessageWriter(result.getCurrentFileIndex());
        }
        
        if ((writer != null) && (writer.getError() == NdefErrorCode.ERR_NDEF_OK))
        {
            FragmentTransaction ft;
            FragmentManager fm = getChildFragmentManager();

            // If no list child exists the tag is dropped here.
            listFragment = (MessageListFragment)(fm.findFragmentByTag("ndefrecord"));
            if (listFragment != null)
            {
                    //add fragment only if it is not added during creation
                if (listFragment.isAdded() == false)
                {
                    ft = fm.beginTransaction();
                    ft.replace(R.id.framelayoutId3, listFragment, "ndefrecord");
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                }

                listFragment.handleNextTag = true;
                listFragment.onTagDiscovered(result);
            }
        }
        else
        {
            // A null lock table goes straight to the list; otherwise lockable or unlockable for
            // the current file opens the unlock view.
            if ((result.getLockTable() != null) && (result.getLockTable().isLockable(result.getCurrentFileIndex()) || (result.getLockTable().isUnlockable(result.getCurrentFileIndex()))))
            {
                FragmentTransaction ft;
                FragmentManager fm = getChildFragmentManager();
                
                UnlockReadFragment unlockFragment = (UnlockReadFragment)(fm.findFragmentByTag("lockread"));
                // The first time, a new unlock fragment is made; after that the existing one is
                // shown again only if it is not attached.
                if (unlockFragment == null)
                {
                    ft = fm.beginTransaction();
                    ft.replace(R.id.framelayoutId3, new UnlockReadFragment(), "lockread");
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();
                } 
                else
                {
                    if (unlockFragment.isAdded() == false)
                    {
                        ft = fm.beginTransaction();
                        ft.replace(R.id.framelayoutId3, unlockFragment, "lockread");	
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    }
                }
            }
            else
            {
                // Neither a good writer nor a lock state: the tag still goes to the list.
                FragmentTransaction ft;
                FragmentManager fm = getChildFragmentManager();
                listFragment = (MessageListFragment)(fm.findFragmentByTag("ndefrecord"));
                if (listFragment != null)
                {
                    //add fragment only if it is not added during creation
                    if (listFragment.isAdded() == false)
                    {
                        ft = fm.beginTransaction();
                        ft.replace(R.id.framelayoutId3, listFragment, "ndefrecord");
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    }

                    listFragment.handleNextTag = true;
                    listFragment.onTagDiscovered(result);
                }
            }
        }
    }

    /**
     * Turns the options menus of both children on or off; a child not yet created is skipped.
     */
    public void setFragmentsEnabled(boolean isEnabled)
    {
        MessageListFragment listFragment;
        UnlockReadFragment unlockFragment;
        
        listFragment = (MessageListFragment)(getChildFragmentManager().findFragmentByTag("ndefrecord"));
        unlockFragment = (UnlockReadFragment)(getChildFragmentManager().findFragmentByTag("lockread"));
        
        if (listFragment != null)
        {
            listFragment.setHasOptionsMenu(isEnabled);
        }
        
        if (unlockFragment != null)
        {
            unlockFragment.setHasOptionsMenu(isEnabled);
        }
    }
    
    /**
     * These lifecycle overrides only call the superclass.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
    }
    @Override
    public void onResume()
    {
        super.onResume(); 
    }
    @Override
    public void onPause()
    {
        super.onPause();
    }
}
