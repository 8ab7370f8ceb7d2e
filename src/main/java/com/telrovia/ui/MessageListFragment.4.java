package com.telrovia.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.telrovia.ndef.NdefSimpleType;
import com.telrovia.ndef.NdefRecordBase;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing a list of records; its adapter uses one view type per
 * {@link NdefSimpleType} value, with a row holder for each kind of row.
 */
public class MessageListFragment extends android.support.v4.app.h {
    private ListView listView;
    private ImageButton actionButton;
    private RelativeLayout headerLayout;
    private TextView emptyView;
    private RecordAdapter adapter;
    private Activity activity;

    private View rootView = null;

    /**
     * Pairs a display name with an icon resource id.
     */
    private class FileEntry {
        public String fileName;
        public int iconRes;

        /**
         * The icon id is unboxed on assignment, so passing null throws a NullPointerException.
         */
        public FileEntry(String name, Integer integer) {
            fileName = name;
            iconRes = integer;
        }

        /**
         * Returns the name alone, so anything that renders an entry by its string shows only the
         * name and never the icon.
         */
        @Override
        public String toString() {
            return fileName;
        }
    }

    /**
     * Adapter over a list of records, with one holder class per kind of row.
     */
    public class RecordAdapter extends BaseAdapter {
        private List<NdefRecordBase> records;
        private LayoutInflater inflater;

        /**
         * ListView reads this count when the adapter is set, and every view type the adapter
         * reports must lie between zero and this count minus one. Deriving it from the enum keeps
         * that range in step when a record type is added or removed.
         */
        @Override
        public int getViewTypeCount() {
            return NdefSimpleType.values().length;
        }

        /**
         * Empty base type, so that holders for every kind of row can be kept together in one list,
         * such as SpHolder.items.
         */
        private class RecordHolder {
            public RecordHolder() {}
        }

        /**
         * Does not extend RecordHolder, so an SpHolder cannot be placed in another SpHolder's
         * items list.
         */
        private class SpHolder {
            TextView numberView;
            TextView statusView;
            TextView sizeView;
            LinearLayout layout;
            TextView actionView;
            TextView countView;
            int position;
            /**
             * Starts empty rather than null, so it can be filled or iterated without a null check.
             */
            ArrayList<RecordHolder> items = new ArrayList<>();

            public SpHolder() {}
        }
        private class TextHolder extends RecordHolder {
            TextView numberView;
            TextView statusView;
            TextView sizeView;
            LinearLayout layout;
            TextView textView;
            TextView nameView;
            ImageView iconView;

            public TextHolder() {}
        }
        private class UriHolder extends RecordHolder {
            TextView numberView;
            TextView statusView;
            TextView sizeView;
            LinearLayout layout;
            TextView urlView;
            TextView nameView;
            ImageView iconView;

            public UriHolder() {}
        }
        private class VcardHolder extends RecordHolder {
            TextView numberView;
            TextView statusView;
            TextView sizeView;
            LinearLayout layout;
            LinearLayout rootLayout;
            LinearLayout cardLayout;
            TextView nameView;
            TextView phoneView;
            TextView phone2View;
            LinearLayout workLayout;
            TextView workPhoneView;
            LinearLayout homeLayout;
            TextView homePhoneView;
            LinearLayout faxLayout;
            TextView faxView;
            TextView emailView;
            LinearLayout workMailLayout;
            TextView homeEmailView;
            LinearLayout homeMailLayout;
            TextView otherEmailView;
            LinearLayout otherMailLayout;
            LinearLayout customMailLayout;
            TextView customEmailView;
            LinearLayout addressLayout;
            TextView addressView;
            LinearLayout websiteLayout;
            TextView websiteView;
            TextView orgView;
            LinearLayout orgLayout;
            TextView titleView;
            LinearLayout titleLayout;
            LinearLayout mobileLayout;
            ImageView photoView;
        }

        private class WifiHolder extends RecordHolder {
            TextView numberView;
            TextView statusView;
            TextView sizeView;
            TextView ssidView;
            TextView encryptView;
            TextView passwordView;
            LinearLayout layout;
            TextView authView;

            public WifiHolder() {}
        }

        private class SmsHolder extends RecordHolder {
            TextView numberView;
            TextView statusView;
            TextView sizeView;
            LinearLayout layout;
            TextView contactView;
            TextView contentView;
        }

        private class AarHolder extends RecordHolder {
            TextView numberView;
            TextView statusView;
            TextView sizeView;
            LinearLayout layout;
            TextView nameView;
        }

        private class AlarmHolder extends RecordHolder {
            TextView numberView;
            TextView statusView;
            TextView sizeView;
            LinearLayout layout;
            TextView textView;
            TextView nameView;
            ImageView iconView;

            public AlarmHolder() {}
        }

        /**
         * Unlike most holders, this one has no status view.
         */
        private class DetailHolder extends RecordHolder {
            TextView numberView;
            TextView sizeView;
            LinearLayout layout;
            TextView contentView;
            TextView latitudeView;
            TextView extraView;
            TextView dateView;

            public DetailHolder() {}
        }

        /**
         * Unlike most holders, this one has no status view.
         */
        private class MimeHolder extends RecordHolder {
            TextView numberView;
            TextView sizeView;
            LinearLayout layout;
            TextView typeView;
            TextView contentView;
            TextView dateView;

            public MimeHolder() {}
        }

        private class MailHolder extends RecordHolder {
            TextView numberView;
            TextView statusView;
            TextView sizeView;
            LinearLayout layout;
            TextView contactView;
            TextView subjectView;
            TextView contentView;

            public MailHolder() {}
        }

        /**
         * This is the only holder without a number view.
         */
        private class BtHolder extends RecordHolder {
            TextView sizeView;
            TextView statusView;
            LinearLayout layout;
            TextView deviceView;
            TextView dateView;
            TextView addressView;

            public BtHolder() {}
        }

        private class PhoneHolder extends RecordHolder {
            TextView numberView;
            TextView sizeView;
            TextView statusView;
            LinearLayout layout;
            TextView phoneView;

            public PhoneHolder() {}
        }

        private class ProductHolder extends RecordHolder {
            TextView numberView;
            TextView sizeView;
            TextView statusView;
            LinearLayout layout;
            TextView payloadView;
            ImageView iconView;

            public ProductHolder() {}
        }
    }
}
