/*
 * Read-only staff record: the fields have only getters, so they come from parsing alone, and
 * toString joins the first and last names as the display text.
 */
package com.welrivio.stayconnected.data;

import java.io.Serializable;

/**
 * Serializable staff member record, filled by Gson from the web service's JSON.
 */
public class Staff implements Serializable {

    /**
     * A fixed UID keeps records serialized earlier readable after compatible changes.
     */
    private static final long serialVersionUID = -2583917720641136487L;

    private String FirstName;
    private String LastName;
    private String Title;
    private String PhoneNum;
    private String Email;
    private String Bio;
    private String Photo;

    /**
     * For example, "Ann Lee". A null name part prints as "null".
     */
    @Override
    public String toString() {
        return getFirstName() + " " + getLastName();
    }

    public String getFirstName() {
        return FirstName;
    }

    public String getLastName() {
        return LastName;
    }

    public String getTitle() {
        return Title;
    }

    public String getPhoneNum() {
        return PhoneNum;
    }

    public String getEmail() {
        return Email;
    }

    /**
     * HTML text.
     */
    public String getBio() {
        return Bio;
    }

    public String getPhoto() {
        return Photo;
    }
}
