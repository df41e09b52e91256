/*
 * Read-only holder for the district's name, postal address, email, phone and fax, photo URL, slug
 * and info text. With no setters, the fields are only filled by reflection during JSON parsing,
 * and each getter returns null when the response lacked that key.
 */
package com.welrivio.stayconnected.data;

/**
 * The district's own contact details, filled by Gson from the web service's JSON. The school list
 * shows them as a school with id 0.
 */
public class DistrictInfo {

    /**
     * Field names must match the JSON keys exactly, capitals included, or parsing leaves them
     * null.
     */
    private String Name;
    private String AddressLine1;
    private String AddressLine2;
    private String City;
    private String State;
    private String ZipCode;
    private String GeneralEmail;
    private String PhoneNumber;
    private String FaxNumber;
    private String PhotoUrl;
    private String Slug;
    private String Info;

    public String getName() {
        return Name;
    }

    public String getAddressLine1() {
        return AddressLine1;
    }

    public String getAddressLine2() {
        return AddressLine2;
    }

    public String getCity() {
        return City;
    }

    public String getState() {
        return State;
    }

    public String getZipCode() {
        return ZipCode;
    }

    public String getGeneralEmail() {
        return GeneralEmail;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public String getFaxNumber() {
        return FaxNumber;
    }

    public String getPhotoUrl() {
        return PhotoUrl;
    }

    public String getSlug() {
        return Slug;
    }

    /**
     * HTML text.
     */
    public String getInfo() {
        return Info;
    }
}
