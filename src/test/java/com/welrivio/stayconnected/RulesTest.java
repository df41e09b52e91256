/*
 * Plain JUnit checks that call Common's formatters, hash and colour helpers, NewsArticle's
 * ordering and NavHeader's equality directly, and parse or write .NET date texts through one
 * shared Gson. Every test runs with the default locale forced to US, so times come out as "9:30
 * AM" and dates as MM/dd/yyyy. setUp saves both the locale and the Joda default zone, and tearDown
 * restores them, so the zone one test sets cannot leak into tests that run after it.
 */
package com.welrivio.stayconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welrivio.stayconnected.data.EventData;
import com.welrivio.stayconnected.data.NavHeader;
import com.welrivio.stayconnected.data.NavigationItem;
import com.welrivio.stayconnected.data.NewsArticle;
import com.welrivio.stayconnected.service.DotNetDateTimeAdapter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rules the jobs rest on that need no Android: date texts, colours, the signature hash, news
 * order, .NET dates and the drawer's grouping key.
 */
public class RulesTest {

    /**
     * The adapter is registered for DateTime, so event JSON read with fromJson and the toJson
     * round trip in dotNetDates both use the "/Date(millis)/" form, with an optional ±hhmm offset.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(DateTime.class, new DotNetDateTimeAdapter()).create();
    /**
     * A fixed day, so expected texts such as "03/05/2024" do not depend on the date of the run.
     */
    private static final LocalDate DAY = new LocalDate(2024, 3, 5);

    private Locale mLocale;
    private DateTimeZone mZone;

    @Before
    public void setUp() {
        mLocale = Locale.getDefault();
        // Saved although setUp leaves the zone alone, because utcTimeShownInTheDeviceZone changes
        // it and tearDown must undo that.
        mZone = DateTimeZone.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        DateTimeZone.setDefault(mZone);
    }

    @Test
    public void eventListDateTimeText() {
        LocalTime midnight = LocalTime.MIDNIGHT;
        LocalTime nineThirty = new LocalTime(9, 30);
        LocalTime three = new LocalTime(15, 0);
        // Midnight for both times means no times were given. The day span then decides the text:
        // exactly one day reads as All Day, two days as a date range.
        assertEquals("All Day", Common.formatEventDateTime(DAY, DAY.plusDays(1), midnight, midnight));
        assertEquals("03/05/2024 - 03/07/2024", Common.formatEventDateTime(DAY, DAY.plusDays(2), midnight, midnight));
        assertEquals("9:30 AM", Common.formatEventDateTime(DAY, DAY, nineThirty, nineThirty));
        // A midnight end counts as no end time, so only the start shows. A midnight start with a
        // real end gives the "Ends @" form.
        assertEquals("9:30 AM", Common.formatEventDateTime(DAY, DAY, nineThirty, midnight));
        assertEquals("Ends @ 3:00 PM", Common.formatEventDateTime(DAY, DAY, midnight, three));
        assertEquals("9:30 AM - 3:00 PM", Common.formatEventDateTime(DAY, DAY, nineThirty, three));
    }

    @Test
    public void eventDetailDateTimeText() {
        assertEquals("03/05/2024 All Day", withDate("2024-03-05", "2024-03-06", null, null));
        assertEquals("03/05/2024 - 03/07/2024", withDate("2024-03-05", "2024-03-07", null, null));
        assertEquals("03/05/2024 9:30 AM", withDate("2024-03-05", null, "2024-03-05T09:30", "2024-03-05T09:30"));
        assertEquals("03/05/2024 9:30 AM", withDate("2024-03-05", null, "2024-03-05T09:30", null));
        assertEquals("03/05/2024 Ends @ 3:00 PM", withDate("2024-03-05", null, null, "2024-03-05T15:00"));
        assertEquals("03/05/2024 9:30 AM - 3:00 PM", withDate("2024-03-05", null, "2024-03-05T09:30", "2024-03-05T15:00"));
        // When the start and end fall on different dates, each side carries its own date.
        assertEquals("03/05/2024 10:00 PM - 03/06/2024 2:00 AM", withDate("2024-03-05", "2024-03-06", "2024-03-05T22:00", "2024-03-06T02:00"));
    }

    /** An event as the web service sends it (UTC wall-clock dates), formatted with its date. */
    private static String withDate(String start, String end, String startTime, String endTime) {
        // Missing parts are left out of the JSON rather than sent as null, so the matching
        // EventData fields stay unset.
        String json = "{\"StartDate\":" + net(start + "T00:00")
                + (end == null ? "" : ",\"EndDate\":" + net(end + "T00:00"))
                + (startTime == null ? "" : ",\"StartTime\":" + net(startTime))
                + (endTime == null ? "" : ",\"EndTime\":" + net(endTime)) + "}";
        return Common.formatEventDateTimeIncludeDate(GSON.fromJson(json, EventData.class));
    }

    /** The UTC wall-clock time as a .NET JSON date. */
    private static String net(String utc) {
        // The text is read as a UTC wall-clock time, so "2024-03-05T00:00" becomes 1709596800000.
        return "\"/Date(" + new DateTime(utc, DateTimeZone.UTC).getMillis() + ")/\"";
    }

    @Test
    public void utcTimeShownInTheDeviceZone() {
        // In January Chicago is UTC-6 and in July UTC-5, so 18:00 UTC shows as 12:00 PM and then
        // as 1:00 PM. The pair proves the offset is taken for the given date, not for today.
        DateTimeZone.setDefault(DateTimeZone.forID("America/Chicago"));
        assertEquals("01/15/2024 12:00 PM", Common.formatDateTimeToLocalFromUtc(new DateTime(2024, 1, 15, 18, 0, DateTimeZone.UTC)));
        assertEquals("07/15/2024 1:00 PM", Common.formatDateTimeToLocalFromUtc(new DateTime(2024, 7, 15, 18, 0, DateTimeZone.UTC)));
    }

    @Test
    public void contrastingTextColour() {
        assertEquals(Color.BLACK, Common.getContrastingColor(Color.YELLOW));
        assertEquals(Color.BLACK, Common.getContrastingColor(Color.rgb(128, 128, 128)));
        assertEquals(Color.WHITE, Common.getContrastingColor(Color.parseColor("#1E5AA8")));
        assertEquals(Color.WHITE, Common.getContrastingColor(Color.BLACK));
    }

    @Test
    public void sha1Hex() throws Exception {
        // These are the well-known SHA-1 values for "abc" and for the empty string, written as
        // lowercase hex with no separators.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Common.SHA1("abc"));
        assertEquals("da39a3ee5e6b4b0d3255bfef95601890afd80709", Common.SHA1(""));
        // A character outside Latin-1, here a surrogate pair, hashes as one '?'.
        assertEquals(Common.SHA1("a?"), Common.SHA1("a\uD83D\uDE00"));
    }

    @Test
    public void newsNewestFirstTiesById() {
        // Two articles share day 10. The expected order is newest first, then that tie by
        // ascending id (5 before 9), then the oldest.
        NewsArticle older = article(1, 1);
        NewsArticle newer = article(2, 20);
        NewsArticle tieHigh = article(9, 10);
        NewsArticle tieLow = article(5, 10);
        List<NewsArticle> list = new ArrayList<>(Arrays.asList(older, tieHigh, newer, tieLow));
        Collections.sort(list);
        assertEquals(Arrays.asList(newer, tieLow, tieHigh, older), list);
        // An article with id 5 on day 1 compares as 0 to, and equals, the one on day 10, so
        // comparison and equality go by id alone once the ids match.
        assertEquals(0, article(5, 1).compareTo(tieLow));
        assertEquals(tieLow, article(5, 1));
    }

    private static NewsArticle article(int id, int day) {
        NewsArticle article = new NewsArticle();
        article.setNewsID(id);
        article.setNewsDate(new DateTime(2024, 1, day, 0, 0, DateTimeZone.UTC));
        return article;
    }

    @Test
    public void dotNetDates() {
        // 1450137600000 ms is 2015-12-15 00:00 UTC. An offset suffix keeps the instant and only
        // sets the zone, so -0500 reads as 19:00 the day before and +0200 as 02:00.
        DateTime utc = date("/Date(1450137600000)/");
        assertEquals(1450137600000L, utc.getMillis());
        assertEquals(DateTimeZone.UTC, utc.getZone());
        DateTime minusFive = date("/Date(1450137600000-0500)/");
        assertEquals(1450137600000L, minusFive.getMillis());
        assertEquals(19, minusFive.getHourOfDay());
        DateTime plusTwo = date("/Date(1450137600000+0200)/");
        assertEquals(1450137600000L, plusTwo.getMillis());
        assertEquals(2, plusTwo.getHourOfDay());

        // Writing puts the offset back from the DateTime's zone, and a UTC zone gets no suffix, so
        // each text comes back unchanged.
        assertEquals("\"/Date(1450137600000)/\"", GSON.toJson(utc));
        assertEquals("\"/Date(1450137600000-0500)/\"", GSON.toJson(minusFive));
        assertEquals("\"/Date(1450137600000+0200)/\"", GSON.toJson(plusTwo));
    }

    private static DateTime date(String text) {
        // The quotes make the text a JSON string, which is the form the adapter reads.
        return GSON.fromJson("\"" + text + "\"", DateTime.class);
    }

    @Test
    public void navHeadersOfOneSchoolAreOneKey() {
        Map<NavHeader, String> groups = new LinkedHashMap<>();
        groups.put(new NavHeader(1, "Lincoln Elementary School", null), "first");
        groups.put(new NavHeader(1, "Lincoln Elementary School", null), "second");
        assertEquals(1, groups.size());
        // A different id with the same name is a different key, so two schools sharing a name stay
        // apart.
        assertNotEquals(new NavHeader(1, "Lincoln Elementary School", null), new NavHeader(2, "Lincoln Elementary School", null));
        // Headers that hold distinct NavigationItem instances are unequal even with the same id
        // and title, so such entries never merge as one map key.
        assertNotEquals(new NavHeader(-2, "Settings", new NavigationItem()), new NavHeader(-2, "Settings", new NavigationItem()));
    }
}
