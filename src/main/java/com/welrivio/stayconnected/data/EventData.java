/*
 * Event record that is read-only apart from SchoolsList: parsed fields have only getters, and the
 * one setter lets the events list attach the school names it builds from the Schools ids. Dates
 * and times are Joda DateTime values, which travel with the record when it is serialized.
 */
package com.welrivio.stayconnected.data;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Serializable calendar event record. A null end date, start time or end time means it was not
 * given. SchoolsList is not sent by the web service: the events list fills it with the names of
 * the schools in Schools.
 */
public class EventData implements Serializable {

    private static final long serialVersionUID = 6630248915027731584L;

    private int EventID;
    private String EventName;
    private DateTime StartDate;
    private DateTime EndDate;
    /**
     * Times are kept apart from the dates, so an event's day and its time of day are read
     * separately.
     */
    private DateTime StartTime;
    private DateTime EndTime;
    private String LocationName;
    private String Directions;
    private String Color;
    /**
     * School ids; getSchools returns this array itself, so changes made through it change the
     * record.
     */
    private int[] Schools;
    private String SchoolsList;

    public int getEventID() {
        return EventID;
    }

    public String getEventName() {
        return EventName;
    }

    public DateTime getStartDate() {
        return StartDate;
    }

    public DateTime getEndDate() {
        return EndDate;
    }

    public DateTime getStartTime() {
        return StartTime;
    }

    public DateTime getEndTime() {
        return EndTime;
    }

    public String getLocationName() {
        return LocationName;
    }

    /**
     * HTML text.
     */
    public String getDirections() {
        return Directions;
    }

    /**
     * For example, "#3366CC".
     */
    public String getColor() {
        return Color;
    }

    public int[] getSchools() {
        return Schools;
    }

    public String getSchoolsList() {
        return SchoolsList;
    }

    public void setSchoolsList(String schoolsList) {
        this.SchoolsList = schoolsList;
    }
}
