/*
 * Serializable pair of a label and a phone number, kept in a school's Directory array, with
 * getters and setters for each.
 */
package com.welrivio.stayconnected.data;

import java.io.Serializable;

/**
 * One phone number in a school's directory, such as "Fax" or "Phone" and its number.
 */
public class DirectoryEntry implements Serializable {

    /**
     * A fixed UID keeps serialized entries readable while the class stays compatible.
     */
    private static final long serialVersionUID = 1904733562108497316L;

    private String TypeName;
    private String Phone;

    public String getTypeName() {
        return TypeName;
    }

    public void setTypeName(String typeName) {
        this.TypeName = typeName;
    }

    public String getPhone() {
        return Phone;
    }

    public void setPhone(String phone) {
        this.Phone = phone;
    }
}
