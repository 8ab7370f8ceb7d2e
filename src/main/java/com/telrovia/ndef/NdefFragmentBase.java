/*
 * Abstract base for fragments that each produce an NDEF record through buildRecord. Its enabled
 * flag starts true and anyone can read it, but only subclasses and the package can change it.
 */
package com.telrovia.ndef;

import android.content.Intent;
import android.support.v4.app.Fragment;

public abstract class NdefFragmentBase extends Fragment {

    protected boolean enabled = true;
    protected boolean skipFlag = false;

    public abstract NdefRecordBase buildRecord();

    public final boolean getEnabled() {
        return enabled;
    }

    protected final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
