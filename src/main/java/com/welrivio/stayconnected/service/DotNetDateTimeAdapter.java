/*
 * Converts between Joda DateTime and the .NET JSON date string, in both directions. deserialize
 * matches the whole trimmed string against one pattern, takes the milliseconds as the instant and
 * uses the optional offset only to choose the zone. serialize writes the instant back, adding an
 * offset suffix for every zone except UTC.
 */
package com.welrivio.stayconnected.service;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

/**
 * Gson adapter for the web service's .NET JSON dates. "/Date(1450137600000)/" is milliseconds
 * since the epoch, read as a UTC DateTime; "/Date(1450137600000-0500)/" is the same instant in
 * the fixed -05:00 zone. Dates are written back in the .NET form with the zone's offset, so a
 * written date reads back as the same instant with the same wall-clock fields. Gson itself passes
 * JSON null through as null.
 */
public class DotNetDateTimeAdapter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    /**
     * Groups: 1 signed milliseconds, 2 the whole optional offset, 3 its sign, 4 two-digit hours, 5
     * two-digit minutes.
     */
    private static final Pattern DOT_NET_DATE = Pattern.compile("^/Date\\((-?\\d+)(([+-])(\\d{2})(\\d{2}))?\\)/$");

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String text = json.getAsString().trim();
        Matcher matcher = DOT_NET_DATE.matcher(text);

        if (!matcher.matches()) {
            throw new JsonParseException("Not a .NET date: " + text);
        }

        // Digits beyond the range of long make parseLong throw NumberFormatException.
        long millis = Long.parseLong(matcher.group(1));
        DateTimeZone zone = DateTimeZone.UTC;

        // The offset only names the zone to show the instant in; the milliseconds are already UTC.
        if (matcher.group(2) != null) {
            int hours = Integer.parseInt(matcher.group(4));
            int minutes = Integer.parseInt(matcher.group(5));
            // Worked example: "-0030" gives hours 0 and minutes 30, so the zone is built from (0,
            // -30); "-0530" gives (-5, 30), that is -05:30.
            if (matcher.group(3).equals("-")) {
                // A negative offset under an hour carries its sign on the minutes.
                zone = hours == 0 ? DateTimeZone.forOffsetHoursMinutes(0, -minutes)
                        : DateTimeZone.forOffsetHoursMinutes(-hours, minutes);
            } else {
                zone = DateTimeZone.forOffsetHoursMinutes(hours, minutes);
            }
        }

        return new DateTime(millis, zone);
    }

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        // getOffset takes the offset in force at this instant, so a zone with daylight saving is
        // written with that offset and reads back as a fixed-offset zone.
        long millis = src.getMillis();

        if (src.getZone().equals(DateTimeZone.UTC)) {
            return new JsonPrimitive("/Date(" + millis + ")/");
        }

        // For example, -05:00 is written as "-0500".
        int offsetMinutes = src.getZone().getOffset(millis) / DateTimeConstants.MILLIS_PER_MINUTE;
        // Worked example: -05:30 is -330 minutes, written as sign "-", 330 / 60 = 05 and 330 % 60
        // = 30, giving "-0530".
        String sign = offsetMinutes < 0 ? "-" : "+";
        offsetMinutes = Math.abs(offsetMinutes);

        // Locale.US keeps the digits ASCII whatever the device locale.
        return new JsonPrimitive(String.format(Locale.US, "/Date(%d%s%02d%02d)/", millis, sign, offsetMinutes / DateTimeConstants.MINUTES_PER_HOUR, offsetMinutes % DateTimeConstants.MINUTES_PER_HOUR));
    }
}
