/*
 * Abstract support-library fragment that gives subclasses a title, an index and an onNfcResult
 * callback for each tag read, and on detach drops its child fragment manager after the
 * superclass's own detach has run.
 */
package com.telrovia.ui;

import java.lang.reflect.Field;

import com.telrovia.NFC.NfcTag;

public abstract class BaseNfcFragment extends android.support.v4.app.Fragment
{
    protected String title = "";
    protected int index = 0;

    public abstract void onNfcResult(NfcTag result);
    
    // Clears the fragment's private field "mChildFragmentManager" via reflection
    @Override
    public void onDetach()
    {
        // If the support library class has no such field, the checked exception is rethrown
        // unchecked and detaching fails.
        super.onDetach();
        try
        {
                Field childFragmentManager = android.support.v4.app.Fragment.class.getDeclaredField("mChildFragmentManager");
                childFragmentManager.setAccessible(true);
                childFragmentManager.set(this, null);
        }
        catch (NoSuchFieldException e)
        {
                    throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
                    throw new RuntimeException(e);
        }
    }
}
