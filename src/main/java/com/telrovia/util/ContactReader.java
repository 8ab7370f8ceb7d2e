/*
 * Reads one contact's details through a ContentResolver. The two-argument constructor resolves the
 * contact's _ID from the given URI. When that works, it caches the contact's entity rows as a map
 * from MIME type to DATA1. Each getter takes a contact id and queries the contacts Data tables
 * with it, most through queryFirstString, which returns the first row's first column or null.
 * getWebsite falls back to the cached map. The no-argument constructor leaves the resolver null,
 * and no method here sets it.
 */
package com.telrovia.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ContactReader {

    public Uri contactUri;
    private ContentResolver resolver;
    private String contactId;
    private String lookupName;
    /**
     * Maps MIME type to DATA1 for the contact's entity rows. When a type appears on several rows,
     * the last row read is kept.
     */
    private Hashtable<String, String> entityData;

    public ContactReader() {
        this.entityData = new Hashtable<String, String>();
        this.contactUri = null;
        this.resolver = null;
        this.contactId = null;
        this.lookupName = null;
    }

    public ContactReader(Uri uri, ContentResolver resolver) {
        this.lookupName = null;
        this.entityData = new Hashtable<String, String>();
        this.contactUri = uri;
        this.resolver = resolver;
        // The id must be resolved before loadEntities, which parses it as a number. A contact that
        // matches no row has no id and no entity rows to load.
        this.contactId = this.queryContactId(this.contactUri);
        if (this.contactId != null)
            this.loadEntities();
    }

    /**
     * Returns the first row's value in projection[0]. It returns null when the cursor is null or
     * empty, or when any exception is thrown. The cursor is closed on every path.
     */
    private String queryFirstString(Uri uri, String[] projection, String selection, String[] selectionArgs) {
        Cursor c = null;
        try {
            c = this.resolver.query(uri, projection, selection, selectionArgs, null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            return c.getString(c.getColumnIndexOrThrow(projection[0]));
        } catch (Exception ignored) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Fills entityData from the contact URI's entities sub-path, which lists one row per data item
     * of each raw contact.
     */
    private void loadEntities() {
        // Fails with NumberFormatException when the contact id is not numeric
        ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, Long.parseLong(this.getContactId()));
        final Uri entityUri = Uri.withAppendedPath(this.contactUri, "entities");

        final String[] projection = {
                ContactsContract.RawContacts.SOURCE_ID, ContactsContract.Contacts.Entity.DATA_ID,
                ContactsContract.Contacts.Entity.MIMETYPE, ContactsContract.Contacts.Entity.DATA1
        };

        final Cursor c = this.resolver.query(entityUri, projection, null, null, null);
        // Cleared first, so a repeated load keeps no rows from an earlier one.
        this.entityData.clear();
        // An exception while reading ends the loop but keeps the rows already stored.
        try {
            while (c.moveToNext()) {
                c.getString(0); // source id
                // A raw contact with no data rows appears once with a null DATA_ID. Such a row has
                // nothing worth storing.
                if (c.isNull(1)) {
                    continue;
                }
                final String mimeType = c.getString(2);
                final String data = c.getString(3);
                // Hashtable rejects null keys and null values, so rows missing either one are left
                // out.
                if (mimeType != null && data != null) {
                    this.entityData.put(mimeType, data);
                }
            }
        } catch (Exception ignored) {

        } finally {
            c.close();
        }
    }

    public String getContactId() {
        return this.contactId;
    }

    /**
     * Returns the _ID from the first row of the given URI, or null when the URI matches nothing.
     */
    public String queryContactId(Uri uri) {
        return this.queryFirstString(uri, new String[] {
                ContactsContract.Contacts._ID
        }, null, null);
    }

    /**
     * contactId is matched against CONTACT_ID, so it takes a contact _ID. DATA1 of a
     * structured-name row is its display name.
     */
    public String getDisplayName(String contactId) {
        return this.queryFirstString(ContactsContract.Data.CONTENT_URI, new String[] {
                ContactsContract.Data.DATA1
        }, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] {contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
    }

    /**
     * A Data row with the website MIME type is used first. Without one, the value cached from the
     * entity rows is returned, which may also be null.
     */
    public String getWebsite(String contactId) {
        String website = this.queryFirstString(ContactsContract.Data.CONTENT_URI, new String[] {
                ContactsContract.CommonDataKinds.Website.URL
        }, ContactsContract.CommonDataKinds.Website.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] {contactId, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE});
        if (website == null) {
            website = this.entityData.get(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        }
        return website;
    }

    /**
     * Joins the first organization row's DATA1 and DATA4 with a comma. Under the contacts contract
     * these are company and title, so company X and title Y give "X,Y". If there is no row, the
     * method returns null.
     */
    public String getOrganization(String contactId) {
        Cursor c = null;
        String organization = null;
        try {
            c = this.resolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[] {contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
                    null);
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            organization = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA1));
            organization += ",";
            organization += c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA4));
        } catch (Exception ignored) {

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return organization;
    }

    /**
     * Returns FORMATTED_ADDRESS from the contact's first postal-address row.
     */
    public String getPostalAddress(String contactId) {
        return this.queryFirstString(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, new String[] {
                ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS
        }, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = ? ", new String[] {contactId});
    }

    /**
     * Returns one {TYPE, ADDRESS} pair per email row, with the type as its numeric code in string
     * form. It returns null, not an empty list, when the contact has no email rows.
     */
    public List<String[]> getEmails(String contactId) {
        List<String[]> list = null;
        final Cursor c = this.resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                new String[] {String.valueOf(contactId)}, null);

        if (c != null && c.getCount() > 0) {
            list = new ArrayList<String[]>();
            while (c.moveToNext()) {
                String[] item = new String[2];
                item[1] = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                item[0] = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                list.add(item);
            }
            c.close();
        }
        return list;
    }

    /**
     * Same shape as getEmails: {TYPE, NUMBER} pairs, such as {"2", number} for a mobile number. It
     * returns null when the contact has no phone rows.
     */
    public List<String[]> getPhones(String contactId) {
        List<String[]> list = null;
        final Cursor c = this.resolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[] {String.valueOf(contactId)},
                null);

        if (c != null && c.getCount() > 0) {
            list = new ArrayList<String[]>();
            while (c != null && c.moveToNext()) {
                String[] number = new String[2];
                number[1] = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                number[0] = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                list.add(number);
            }
            c.close();
        }
        return list;
    }
}
