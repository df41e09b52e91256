// Stand-in for the district's web service, for running and testing the app here. It answers the
// app's endpoints from stubs/districtservice/district-data.json and checks the request signature.
// The district's documents (logos, photos, menu icons) are plain files in stubs/districtservice/docs.
package districtservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the district list and each district's "/svc/..." endpoints under "/<district path>", and
 * its documents, unsigned as on a district's web site, under "/<district path>/docs/".
 * Dates in the data are day (or hour) offsets from now; they go out as .NET JSON dates
 * ("/Date(millis)/"), with the intended wall-clock time written as UTC.
 */
public class DistrictWebService extends NanoHTTPD {
    private static final String DATA_FILE = "stubs/districtservice/district-data.json";
    private static final String DOCS_DIR = "stubs/districtservice/docs";
    private static final String SHARED_KEY = "YOUR_SHARED_KEY";
    private static final int PAGE_SIZE = 20;
    private static final DateTimeFormatter QUERY_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    /** Schools and topics one token is subscribed to. */
    public static class Subscription {
        private final Set<Integer> mSchools;
        private final Set<String> mTopics;

        Subscription(Set<Integer> schools, Set<String> topics) {
            mSchools = Collections.unmodifiableSet(schools);
            mTopics = Collections.unmodifiableSet(topics);
        }

        public Set<Integer> getSchools() {
            return mSchools;
        }

        public Set<String> getTopics() {
            return mTopics;
        }
    }

    private final JsonObject mData;
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Subscription> mSubscriptions = new ConcurrentHashMap<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    public DistrictWebService(int port) throws IOException {
        super("localhost", port);
        mData = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws Exception {
        new DistrictWebService(Integer.parseInt(args[0])).start();
        Thread.currentThread().join();
    }

    /** Subscriptions kept per token. */
    public Map<String, Subscription> getSubscriptions() {
        return mSubscriptions;
    }

    /** Path and query of every request received, in order. */
    public List<String> getRequests() {
        return mRequests;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        // NanoHTTPD keeps the last query on a kept-alive connection whose next request has none;
        // a request without parameters had no query.
        String query = session.getParameters().isEmpty() ? null : session.getQueryParameterString();
        String pathAndQuery = query == null || query.isEmpty() ? path : path + "?" + query;
        mRequests.add(pathAndQuery);

        // "/<district>/docs/<name>"; "/<district>/svc/<endpoint>"
        String[] parts = path.split("/", 4);
        if (parts.length == 4 && parts[2].equals("docs")) {
            return document(Paths.get(DOCS_DIR, parts[1], parts[3]));
        }

        Map<String, String> headers = session.getHeaders();
        String expected = sha1(pathAndQuery + "_" + SHARED_KEY + "_" + headers.get("x-dt-1"));
        if (!expected.equals(headers.get("x-hash-1"))) {
            return text(Response.Status.FORBIDDEN, "Bad signature");
        }

        if (path.equals("/api/districts")) {
            if (!mData.get("ApiKey").getAsString().equals(headers.get("x-api-key"))) {
                return text(Response.Status.UNAUTHORIZED, "Bad API key");
            }
            return json(districtList());
        }

        if (parts.length < 4 || !parts[2].equals("svc")) {
            return notFound();
        }
        JsonObject district = findDistrict(parts[1]);
        if (district == null) {
            return notFound();
        }
        String endpoint = parts[3];
        Map<String, List<String>> params = session.getParameters();

        if (endpoint.startsWith("news/list/")) {
            return json(newsPage(district, Integer.parseInt(endpoint.substring("news/list/".length())), first(params, "schools")));
        } else if (endpoint.startsWith("news/get/")) {
            JsonObject article = findById(district.getAsJsonArray("News"), "NewsID", endpoint.substring("news/get/".length()));
            return article == null ? notFound() : json(newsArticle(article));
        } else if (endpoint.equals("notification/list/")) {
            return json(notifications(district));
        } else if (endpoint.startsWith("notification/get/")) {
            JsonObject notification = findById(district.getAsJsonArray("Notifications"), "Id", endpoint.substring("notification/get/".length()));
            return notification == null ? notFound() : json(notification(notification));
        } else if (endpoint.startsWith("contentpage/get/")) {
            JsonObject page = findById(district.getAsJsonArray("ContentPages"), "Id", endpoint.substring("contentpage/get/".length()));
            return page == null ? notFound() : json(page);
        } else if (endpoint.equals("staff/list")) {
            return json(district.getAsJsonArray("Staff"));
        } else if (endpoint.startsWith("staff/listbyschool/")) {
            return json(staffOfSchool(district, Integer.parseInt(endpoint.substring("staff/listbyschool/".length()))));
        } else if (endpoint.equals("schools/list")) {
            return json(district.getAsJsonArray("Schools"));
        } else if (endpoint.equals("closings/get")) {
            return json(closings(district));
        } else if (endpoint.equals("navigation/get")) {
            return json(navigation(district));
        } else if (endpoint.equals("district/get")) {
            return json(district.getAsJsonObject("Info"));
        } else if (endpoint.equals("events/list")) {
            return json(events(district, LocalDate.parse(first(params, "start"), QUERY_DATE),
                    LocalDate.parse(first(params, "end"), QUERY_DATE), first(params, "schools")));
        } else if (endpoint.equals("subscription/update")) {
            return json(updateSubscription(first(params, "r"), first(params, "o"), params.get("s"), params.get("t")));
        }
        return notFound();
    }

    //region Endpoints

    private JsonArray districtList() {
        JsonArray list = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("Districts")) {
            JsonObject district = element.getAsJsonObject();
            String url = siteUrl(district);
            JsonObject item = district.getAsJsonObject("District").deepCopy();
            item.addProperty("Url", url);
            item.addProperty("LogoUrl", url + district.get("LogoPath").getAsString());
            list.add(item);
        }
        return list;
    }

    /** The menu, with each icon's path on the district's site made a URL. */
    private JsonArray navigation(JsonObject district) {
        JsonArray result = new JsonArray();
        for (JsonElement element : district.getAsJsonArray("Navigation")) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if (!item.get("Icon").isJsonNull()) {
                item.addProperty("Icon", siteUrl(district) + item.get("Icon").getAsString());
            }
            result.add(item);
        }
        return result;
    }

    private JsonArray newsPage(JsonObject district, int page, String schools) {
        Set<Integer> schoolIds = parseIds(schools);
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement element : district.getAsJsonArray("News")) {
            JsonObject article = element.getAsJsonObject();
            if (anyIn(article.getAsJsonArray("Schools"), schoolIds)) {
                matching.add(article);
            }
        }
        // Newest first (fewest days ago); same day by ascending id.
        matching.sort(Comparator.comparingInt((JsonObject a) -> a.get("DaysAgo").getAsInt())
                .thenComparingInt(a -> a.get("NewsID").getAsInt()));

        JsonArray result = new JsonArray();
        for (int i = page * PAGE_SIZE; i < Math.min(matching.size(), (page + 1) * PAGE_SIZE); i++) {
            result.add(newsArticle(matching.get(i)));
        }
        return result;
    }

    private JsonObject newsArticle(JsonObject article) {
        JsonObject out = article.deepCopy();
        String date = netDate(LocalDate.now().minusDays(out.remove("DaysAgo").getAsInt()));
        out.addProperty("NewsDate", date);
        out.addProperty("CreateDate", date);
        return out;
    }

    private JsonArray notifications(JsonObject district) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : district.getAsJsonArray("Notifications")) {
            list.add(element.getAsJsonObject());
        }
        list.sort(Comparator.comparingInt(n -> n.get("SentHoursAgo").getAsInt()));

        JsonArray result = new JsonArray();
        for (JsonObject notification : list) {
            result.add(notification(notification));
        }
        return result;
    }

    private JsonObject notification(JsonObject notification) {
        JsonObject out = notification.deepCopy();
        Instant sentOn = Instant.now().minus(out.remove("SentHoursAgo").getAsInt(), ChronoUnit.HOURS);
        out.addProperty("SentOn", "/Date(" + sentOn.toEpochMilli() + ")/");
        out.addProperty("ExpiresOn", netDate(LocalDate.now().plusDays(out.remove("ExpiresInDays").getAsInt())));
        return out;
    }

    private JsonArray staffOfSchool(JsonObject district, int schoolId) {
        JsonArray result = new JsonArray();
        for (JsonElement element : district.getAsJsonArray("Staff")) {
            if (element.getAsJsonObject().get("SchoolId").getAsInt() == schoolId) {
                result.add(element);
            }
        }
        return result;
    }

    private JsonArray closings(JsonObject district) {
        JsonArray result = new JsonArray();
        for (JsonElement element : district.getAsJsonArray("Closings")) {
            JsonObject out = element.getAsJsonObject().deepCopy();
            out.addProperty("AffectedDate", netDate(LocalDate.now().plusDays(out.remove("AffectedDay").getAsInt())));
            result.add(out);
        }
        return result;
    }

    /**
     * Events whose days overlap [start, end] and that belong to any of the schools, by start.
     * "Day"/"EndDay" are offsets from today; "StartTime"/"EndTime" ("HH:mm") carry the start or
     * end date with that time.
     */
    private JsonArray events(JsonObject district, LocalDate start, LocalDate end, String schools) {
        Set<Integer> schoolIds = parseIds(schools);
        LocalDate today = LocalDate.now();
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement element : district.getAsJsonArray("Events")) {
            sorted.add(element.getAsJsonObject());
        }
        sorted.sort(Comparator.comparingInt((JsonObject e) -> e.get("Day").getAsInt())
                .thenComparing(e -> e.has("StartTime") ? e.get("StartTime").getAsString() : ""));

        JsonArray result = new JsonArray();
        for (JsonObject event : sorted) {
            LocalDate startDate = today.plusDays(event.get("Day").getAsInt());
            LocalDate endDate = event.has("EndDay") ? today.plusDays(event.get("EndDay").getAsInt()) : null;
            LocalDate lastDay = endDate != null ? endDate : startDate;
            if (startDate.isAfter(end) || lastDay.isBefore(start) || !anyIn(event.getAsJsonArray("Schools"), schoolIds)) {
                continue;
            }
            JsonObject out = event.deepCopy();
            out.remove("Day");
            out.remove("EndDay");
            out.addProperty("StartDate", netDate(startDate));
            if (endDate != null) {
                out.addProperty("EndDate", netDate(endDate));
            }
            if (out.has("StartTime")) {
                out.addProperty("StartTime", netDate(startDate, LocalTime.parse(out.get("StartTime").getAsString())));
            }
            if (out.has("EndTime")) {
                out.addProperty("EndTime", netDate(lastDay, LocalTime.parse(out.get("EndTime").getAsString())));
            }
            result.add(out);
        }
        return result;
    }

    /**
     * A known old token's subscription moves to the new token first; then the new token's schools
     * and topics are replaced, counting what was added and removed.
     */
    private synchronized JsonObject updateSubscription(String token, String oldToken, List<String> schools, List<String> topics) {
        if (oldToken != null && !oldToken.isEmpty() && !oldToken.equals("null") && mSubscriptions.containsKey(oldToken)) {
            mSubscriptions.put(token, mSubscriptions.remove(oldToken));
        }
        Subscription before = mSubscriptions.getOrDefault(token, new Subscription(new HashSet<>(), new HashSet<>()));

        Set<Integer> newSchools = new HashSet<>();
        if (schools != null) {
            for (String school : schools) {
                newSchools.add(Integer.parseInt(school));
            }
        }
        Set<String> newTopics = topics == null ? new HashSet<>() : new HashSet<>(topics);
        mSubscriptions.put(token, new Subscription(newSchools, newTopics));

        JsonObject response = new JsonObject();
        response.addProperty("Response", "OK");
        response.addProperty("AddedSchools", countMissing(newSchools, before.getSchools()));
        response.addProperty("AddedTopics", countMissing(newTopics, before.getTopics()));
        response.addProperty("RemovedSchools", countMissing(before.getSchools(), newSchools));
        response.addProperty("RemovedTopics", countMissing(before.getTopics(), newTopics));
        return response;
    }

    //endregion

    //region Helpers

    /** The district's web site on this server: "http://localhost:<port>/<district path>". */
    private String siteUrl(JsonObject district) {
        return "http://localhost:" + getListeningPort() + "/" + district.get("Path").getAsString();
    }

    private JsonObject findDistrict(String districtPath) {
        for (JsonElement element : mData.getAsJsonArray("Districts")) {
            if (element.getAsJsonObject().get("Path").getAsString().equals(districtPath)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject findById(JsonArray items, String idField, String id) {
        for (JsonElement element : items) {
            if (element.getAsJsonObject().get(idField).getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** "1|2" gives {1, 2}; null or empty gives no ids. */
    private static Set<Integer> parseIds(String ids) {
        Set<Integer> result = new HashSet<>();
        if (ids != null) {
            for (String id : ids.split("\\|")) {
                if (!id.isEmpty()) {
                    result.add(Integer.parseInt(id));
                }
            }
        }
        return result;
    }

    private static boolean anyIn(JsonArray ids, Set<Integer> wanted) {
        for (JsonElement id : ids) {
            if (wanted.contains(id.getAsInt())) {
                return true;
            }
        }
        return false;
    }

    private static <T> int countMissing(Set<T> items, Set<T> from) {
        int count = 0;
        for (T item : items) {
            if (!from.contains(item)) {
                count++;
            }
        }
        return count;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static String netDate(LocalDate date) {
        return netDate(date, LocalTime.MIDNIGHT);
    }

    private static String netDate(LocalDate date, LocalTime time) {
        return "/Date(" + date.atTime(time).toInstant(ZoneOffset.UTC).toEpochMilli() + ")/";
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Response json(JsonElement body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", mGson.toJson(body));
    }

    /** The file, typed by its extension; 404 when the folder doesn't hold it. */
    private static Response document(Path file) {
        try {
            byte[] bytes = Files.readAllBytes(file);
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.toString()), new ByteArrayInputStream(bytes), bytes.length);
        } catch (IOException e) {
            return notFound();
        }
    }

    private static Response text(Response.Status status, String message) {
        return newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, message);
    }

    private static Response notFound() {
        return text(Response.Status.NOT_FOUND, "Not found");
    }

    //endregion
}
