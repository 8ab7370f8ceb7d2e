/*
 * Holds the vCard properties that VCardParser fills, as public String fields that stay null until
 * set. Each setter copies its argument with new String(...), so passing null throws
 * NullPointerException rather than clearing a field; to clear one, assign the public field
 * directly. getPhoneNumbers() and getEmailAddresses() gather the non-null fields of each kind in a
 * fixed order. They return null, not an empty list, when none are set.
 */
package com.telrovia.ndef;

import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.List;

public class VCardContact {
    /**
     * Filled by the first TEL;CELL line the parser sees; cellPhone2 takes the later ones.
     */
    public String cellPhone = null;
    public String cellPhone2 = null;
    public String organization = null;
    public String title = null;
    public String workPhone = null;
    public String homePhone = null;
    /**
     * Not included in getPhoneNumbers().
     */
    public String faxNumber = null;
    /**
     * Set from the whole N value, so it holds every name part, e.g. "Doe John " for N:Doe;John.
     */
    public String lastName = null;
    public String nickname = null;
    /**
     * Set from an FN line, with each ';'-separated part followed by a space.
     */
    public String formattedName = null;
    public String workEmail = null;
    public String homeEmail = null;
    /**
     * Set only by a line whose name is exactly EMAIL with no parameters.
     */
    public String email = null;
    public String otherEmail = null;
    /**
     * From an ADR line; empty parts remain as extra spaces.
     */
    public String address = null;
    public String url = null;
    public String note = null;
    /**
     * Photo data joined from the PHOTO line and its continuation lines, with no separators between
     * them.
     */
    public String photo = null;

    NdefRecord record = null;

    public String getCellPhone()
    {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone)
    {
        this.cellPhone = new String (cellPhone);
    }

    public String getCellPhone2()
    {
        return cellPhone2;
    }

    public void setCellPhone2(String cellPhone)
    {
        cellPhone2 = new String (cellPhone);
    }

    public String getOrganization()
    {
        return organization;
    }

    public void setOrganization(String organization)
    {
        this.organization = new String (organization);
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = new String (title);
    }

    public String getWorkPhone()
    {
        return workPhone;
    }

    public void setWorkPhone(String workPhone)
    {
        this.workPhone = new String (workPhone);
    }

    public String getHomePhone()
    {
        return homePhone;
    }

    public void setHomePhone(String homePhone)
    {
        this.homePhone = new String (homePhone);
    }

    public String getFaxNumber()
    {
        return faxNumber;
    }

    public void setFaxNumber(String faxNumber)
    {
        this.faxNumber = new String (faxNumber);
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = new String (lastName);
    }

    public String getFormattedName()
    {
        return formattedName;
    }

    public void setFormattedName(String formattedName)
    {
        this.formattedName = new String (formattedName);
    }

    public String getWorkEmail()
    {
        return workEmail;
    }
    
    public void setNickname(String nickName)
    {
        nickname = new String (nickName);
    }

    public String getHomeEmail()
    {
        return homeEmail;
    }
    
    public void setWorkEmail(String workEmail)
    {
        this.workEmail = new String (workEmail);
    }

    public String getEmail()
    {
        return email;
    }
    
    public void setHomeEmail(String homeEmail)
    {
        this.homeEmail = new String (homeEmail);
    }

    public String getOtherEmail()
    {
        return otherEmail;
    }
    
    public void setEmail(String email)
    {
        this.email = new String (email);
    }

    public String getAddress()
    {
        return address;
    }
    
    public void setOtherEmail(String otherEmail)
    {
        this.otherEmail = new String (otherEmail);
    }

    public String getUrl ()
    {
        return url;
    }
    
    public void setAddress(String address)
    {
        this.address = new String (address);
    }

    public String getNote ()
    {
        return note;
    }
    
    public void setUrl(String url)
    {
        this.url = new String (url);
    }

    public String getPhoto()
    {
        return photo;
    }
    
    public void setPhoto(String photo)
    {
        this.photo = new String (photo);
    }


    /**
     * Order is cell, second cell, work, home; for example, with only homePhone and cellPhone set,
     * the list is [cellPhone, homePhone].
     */
    public List<String> getPhoneNumbers() {
        List<String> phones = new ArrayList<String> ();
        if (cellPhone != null) {
            phones.add(cellPhone);
        }
        if (cellPhone2 != null) {
            phones.add(cellPhone2);
        }
        if (workPhone != null) {
            phones.add(workPhone);
        }
        if (homePhone != null) {
            phones.add(homePhone);
        }

        return (0 == phones.size()) ? null : phones;
    }
    
    public void setNote(String note)
    {
        this.note = new String (note);
    }

    /**
     * Order is work, home, plain email, other, regardless of the order the lines came in.
     */
    public List<String> getEmailAddresses() {
        List <String> emails = new ArrayList<String> ();
        if (workEmail != null) {
            emails.add(workEmail);
        }
        if (homeEmail != null) {
            emails.add(homeEmail);
        }
        if (email != null) {
            emails.add(email);
        }
        if (otherEmail != null) {
            emails.add(otherEmail);
        }

        return (0 == emails.size()) ? null : emails;
    }
}
