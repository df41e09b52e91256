/*
 * Immutable row value tying a title and its detail to the event it describes.
 */
package com.welrivio.stayconnected.data;

/**
 * One titled row of the event detail list. The detail is plain text, or a whole HTML page when
 * isHtml is true.
 */
public class EventDetailRow {

    private int EventId;
    private String Title;
    /**
     * Declared as CharSequence, so styled text can be passed in as is.
     */
    private CharSequence Detail;
    private boolean IsHtml;

    public EventDetailRow(int eventId, String title, CharSequence detail, boolean isHtml) {
        this.EventId = eventId;
        this.Title = title;
        this.Detail = detail;
        this.IsHtml = isHtml;
    }

    public int getEventId() {
        return EventId;
    }

    public String getTitle() {
        return Title;
    }

    public CharSequence getDetail() {
        return Detail;
    }

    public boolean isHtml() {
        return IsHtml;
    }
}
