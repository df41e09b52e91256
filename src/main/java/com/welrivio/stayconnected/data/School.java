/*
 * Mutable school record whose identity is its Id. Two records with the same Id are equal and hash
 * alike even when their other fields differ, so a set or map keeps at most one per Id. The setters
 * let code build records by hand, such as the district entry.
 */
package com.welrivio.stayconnected.data;

import java.io.Serializable;

/**
 * Serializable school record. Gson maps fields by their declared names. The district itself is
 * kept as a school with Id 0. Schools are equal, and hash, by Id alone.
 */
public class School implements Serializable {

    private static final long serialVersionUID = 4127830954312875021L;

    /**
     * Changing Id on a record held in a hash set or map leaves it filed under its old hash.
     */
    private int Id;
    private String Name;
    private String Email;
    private String Photo;
    private String AddressLine1;
    private String AddressLine2;
    private String City;
    private String State;
    private String ZipCode;
    private String Slug;
    private String Hours;
    /**
     * The school's phone numbers; the getter and setter pass the array itself, not a copy.
     */
    private DirectoryEntry[] Directory;

    /**
     * The name is the row text in the school lists.
     */
    @Override
    public String toString() {
        // Returns null when Name was never set.
        return getName();
    }

    @Override
    public int hashCode() {
        // The int Id is its own hash code, so different Ids never share a hash code.
        return getId();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, so equals(null) is false; a subclass instance with the
        // same Id counts as equal.
        return (obj instanceof School) && ((School) obj).getId() == getId();
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        this.Id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public String getPhoto() {
        return Photo;
    }

    public void setPhoto(String photo) {
        this.Photo = photo;
    }

    public String getAddressLine1() {
        return AddressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.AddressLine1 = addressLine1;
    }

    public String getAddressLine2() {
        return AddressLine2;
    }

    public void setAddressLine2(String addressLine2) {
        this.AddressLine2 = addressLine2;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        this.City = city;
    }

    public String getState() {
        return State;
    }

    public void setState(String state) {
        this.State = state;
    }

    public String getZipCode() {
        return ZipCode;
    }

    public void setZipCode(String zipCode) {
        this.ZipCode = zipCode;
    }

    public void setSlug(String slug) {
        this.Slug = slug;
    }

    /**
     * HTML text.
     */
    public String getHours() {
        return Hours;
    }

    public void setHours(String hours) {
        this.Hours = hours;
    }

    public DirectoryEntry[] getDirectory() {
        return Directory;
    }

    public void setDirectory(DirectoryEntry[] directory) {
        this.Directory = directory;
    }
}
