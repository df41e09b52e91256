/*
 * Fetches app content from the district web service with Volley and hands parsed results to an
 * IWebServiceCallback. Each getter builds a URL through WebServiceUrl and calls sendRequest.
 * Getters with a cache key first replay the last stored copy from Cache, so onResponse can run
 * twice: once with cached data and once with fresh data. sendRequest signs each request with a
 * minute-stamped SHA1 header and parses the JSON body with Gson in an AsyncTask. It stores the
 * result under the cache key when one is given, and shows or hides the callback's progress bar and
 * retry button around the request.
 */
package com.welrivio.stayconnected.service;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Cache;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.ContentPage;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.data.DistrictInfo;
import com.welrivio.stayconnected.data.EventData;
import com.welrivio.stayconnected.data.NavigationItem;
import com.welrivio.stayconnected.data.NewsArticle;
import com.welrivio.stayconnected.data.Notification;
import com.welrivio.stayconnected.data.School;
import com.welrivio.stayconnected.data.SchoolClosing;
import com.welrivio.stayconnected.data.Staff;
import com.welrivio.stayconnected.data.UpdateSubscriptionResponse;
import com.welrivio.stayconnected.data.VolleySingleton;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class WebService {
    /**
     * This secret is mixed into each request's hash header in getHeaders and is not itself put in
     * any header.
     */
    private static String SharedKey = "YOUR_SHARED_KEY";

    /**
     * Names under which Cache stores the last successful response of the combined, not
     * single-school, lists. getAllKeys returns all six.
     */
    public static class CacheKeys {
        public static String MENU = "menu";
        public static String STAFF = "staff";
        public static String NEWS = "news";
        public static String EVENTS = "events";
        public static String SCHOOLS = "schools";
        public static String DISTRICT_INFO = "district-info";

        public static String[] getAllKeys() {
            return new String[]{MENU, STAFF, NEWS, EVENTS, SCHOOLS, DISTRICT_INFO};
        }
    }

    /**
     * Calls onResponse at once with the cached value when one exists. A null key or a cache miss
     * does nothing, leaving the network request to supply the data.
     */
    public static <T> void getCachedItem(String cacheKey, IWebServiceCallback<T> callback, Class<T> clazz) {
        if (cacheKey != null) {
            T cache = Cache.get(cacheKey, clazz);
            if (cache != null) {
                callback.onResponse(cache);
            }
        }
    }


    public static void getRecentNewsArticles(IWebServiceCallback<NewsArticle[]> callback, int page, boolean forceRefresh, int singleSchoolId) {
        List<School> schools = Common.getSelectedSchools();
        int[] schoolIds = new int[schools.size()];
        // Any id above -1 replaces the selected schools; for example, 7 gives schoolIds {7}. With
        // -1 the ids of all selected schools are used in list order.
        if (singleSchoolId > -1) {
            schoolIds = new int[]{singleSchoolId};
        } else {
            for (int i = 0; i < schools.size(); i++) {
                schoolIds[i] = schools.get(i).getId();
            }
        }

        // The cached feed is replayed only for the first page of the combined feed, since later
        // pages are appended results rather than a fresh list.
        if (page == 0 && singleSchoolId == -1) {
            getCachedItem(CacheKeys.NEWS, callback, NewsArticle[].class);
        }

        String url = WebServiceUrl.getRecentNewsArticlesUrl(page, schoolIds);
        // Single-school responses get no cache key, so they never replace the combined feed stored
        // under NEWS.
        String key = singleSchoolId == -1 ? CacheKeys.NEWS : null;
        sendRequest(url, NewsArticle[].class, callback, null, forceRefresh, key);
    }

    public static void getDistrictInfo(IWebServiceCallback<DistrictInfo> callback) {
        sendRequest(WebServiceUrl.getDistrictInfoUrl(), DistrictInfo.class, callback, null, false, WebService.CacheKeys.DISTRICT_INFO);
    }

    public static void getSingleNewsArticle(int id, IWebServiceCallback<NewsArticle> callback) {
        sendRequest(WebServiceUrl.getSingleNewsArticleUrl(id), NewsArticle.class, callback, null, false, null);
    }

    public static void getContentPage(int id, IWebServiceCallback<ContentPage> callback) {
        sendRequest(WebServiceUrl.getContentPageUrl(id), ContentPage.class, callback, null, false, null);
    }

    public static void getNotification(int id, IWebServiceCallback<Notification> callback) {
        sendRequest(WebServiceUrl.getNotificationUrl(id), Notification.class, callback, null, false, null);
    }

    public static void getNotifications(IWebServiceCallback<Notification[]> callback) {
        sendRequest(WebServiceUrl.getNotificationsUrl(), Notification[].class, callback, null, false, null);
    }

    public static void getStaffList(IWebServiceCallback<Staff[]> callback, int singleSchoolId) {
        // With -1 the all-schools list is replayed from STAFF and refreshed into it. Any other id
        // fetches that school's list from its own URL, without caching.
        if (singleSchoolId == -1) {
            getCachedItem(CacheKeys.STAFF, callback, Staff[].class);
        }

        if (singleSchoolId == -1) {
            sendRequest(WebServiceUrl.getStaffListUrl(), Staff[].class, callback, null, false, WebService.CacheKeys.STAFF);
        } else {
            sendRequest(WebServiceUrl.getStaffListBySchoolUrl(singleSchoolId), Staff[].class, callback, null, false, null);
        }
    }

    public static void getSchoolsList(IWebServiceCallback<School[]> callback, boolean loadCache) {
        // loadCache controls only the replay of the stored list. The fresh list is written to
        // SCHOOLS either way.
        if (loadCache) {
            getCachedItem(WebService.CacheKeys.SCHOOLS, callback, School[].class);
        }
        sendRequest(WebServiceUrl.getSchoolListUrl(), School[].class, callback, null, false, WebService.CacheKeys.SCHOOLS);
    }

    public static void getClosings(IWebServiceCallback<SchoolClosing[]> callback) {
        sendRequest(WebServiceUrl.getClosingsUrl(), SchoolClosing[].class, callback, null, false, null);
    }

    public static void getDistricts(final IWebServiceCallback<District[]> callback) {
        Map<String, String> headers = new HashMap<>();
        // Of the calls here, only getDistricts passes extra headers: an x-api-key read from a
        // string resource. sendRequest adds the signing headers to it.
        headers.put("x-api-key", App.getAppContext().getResources().getString(R.string.x_api_key));

        sendRequest(WebServiceUrl.getDistrictsUrl(), District[].class, callback, headers, false, null);
    }

    public static void getEventData(IWebServiceCallback<EventData[]> callback, int singleSchoolId) {
        List<School> schools = Common.getSelectedSchools();
        int[] schoolIds = new int[schools.size()];
        for (int i = 0; i < schools.size(); i++) {
            schoolIds[i] = schools.get(i).getId();
        }

        // Unlike the news feed, the selected-school ids are always gathered first and are then
        // replaced when a single school is asked for.
        if (singleSchoolId > -1) {
            schoolIds = new int[]{singleSchoolId};
        }

        // The ids are joined with '|'; for example, {3, 12} becomes "3|12".
        String schoolIdsString = StringUtils.join(schoolIds, '|');

        // The window runs from now to six months ahead, with both ends formatted by
        // Common.DateFormatter.
        String url = String.format("%s?start=%s&end=%s&schools=%s", WebServiceUrl.getEventsListUrl(), DateTime.now().toString(Common.DateFormatter), DateTime.now().plusMonths(6).toString(Common.DateFormatter), schoolIdsString);

        if (singleSchoolId == -1) {
            getCachedItem(CacheKeys.EVENTS, callback, EventData[].class);
        }

        String key = singleSchoolId == -1 ? CacheKeys.EVENTS : null;
        sendRequest(url, EventData[].class, callback, null, false, key);
    }

    public static void getNavigationMenu(IWebServiceCallback<NavigationItem[]> callback) {
        getCachedItem(CacheKeys.MENU, callback, NavigationItem[].class);
        sendRequest(WebServiceUrl.getNavigationUrl(), NavigationItem[].class, callback, null, false, WebService.CacheKeys.MENU);
    }

    /**
     * Builds the query by hand with repeated keys: r is regId, one s per selected school, one t
     * per selected topic, then o as oldRegId and fcm=True. For example, school 4 and topic "news"
     * give "?r=R&s=4&t=news&o=&fcm=True". The t values follow the set's iteration order.
     */
    public static void updateSubscriptions(IWebServiceCallback<UpdateSubscriptionResponse> callback, String regId, String oldRegId)
    {
        String url = WebServiceUrl.getSubscriptionUpdateUrl();
        List<School> schools = Common.getSelectedSchools();
        Set<String> topics = GcmSubscriptionService.getSelectedTopics();

        String schoolParams = "";
        for (School school : schools)
        {
            schoolParams += "&s=" + school.getId();
        }
        String topicsParams = "";
        for(String topic : topics)
        {
            topicsParams += "&t=" + topic;
        }
        String query = "?r=" + regId + schoolParams + topicsParams + "&o=" + oldRegId + "&fcm=True";

        url = url + query;
        sendRequest(url, UpdateSubscriptionResponse.class, callback, null, false, null);
    }

    /**
     * Queues a single GET request. On success the parsed object is cached (when cacheKey is set)
     * and passed to onResponse, and both views are hidden. On an HTTP failure, a parse failure or
     * a failure to start parsing, the retry button is shown and onErrorResponse is called.
     * forceRefresh empties the whole Volley response cache, not only this URL's entry.
     */
    public static <T> void sendRequest(String url, final Class<T> clazz, final IWebServiceCallback<T> callback, final Map<String, String> headers, boolean forceRefresh, final String cacheKey) {
        Log.d(App.getTag(), url);

        if (forceRefresh) {
            VolleySingleton.getInstance().getRequestQueue().getCache().clear();
        }

        // Shows progress and hides retry before queueing. Each outcome below resets both views.
        setViewVisibilities(callback.getProgressbar(), callback.getRetryButton(), View.VISIBLE, View.GONE);
        // For a GET, Volley uses the URL as the cache key, so the error listener removes this
        // request's entry with it.
        final String key = url;
        final StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String s) {
                try {
                    // Parse the JSON off the main thread
                    new AsyncTask<Object, Object, T>() {
                        @Override
                        protected T doInBackground(Object... params) {
                            Gson entityGson = new GsonBuilder().registerTypeAdapter(DateTime.class, new DotNetDateTimeAdapter()).create();
                            try {
                                return entityGson.fromJson(s, clazz);
                            } catch (JsonParseException ex) {
                                // A body that isn't JSON of the expected type ends as an error.
                                ex.printStackTrace();
                                // Cancelling makes AsyncTask call onCancelled instead of
                                // onPostExecute, which routes the failure to the error path.
                                cancel(false);
                                return null;
                            }
                        }

                        @Override
                        protected void onCancelled() {
                            setViewVisibilities(callback.getProgressbar(), callback.getRetryButton(), View.GONE, View.VISIBLE);
                            callback.onErrorResponse();
                        }

                        @Override
                        protected void onPostExecute(T t) {
                            super.onPostExecute(t);
                            // The result is written to Cache before onResponse runs, so the
                            // callback already sees stored data.
                            if (cacheKey != null) {
                                Cache.write(cacheKey, t);
                            }

                            callback.onResponse(t);
                            setViewVisibilities(callback.getProgressbar(), callback.getRetryButton(), View.GONE, View.GONE);
                        }
                    }.execute();
                } catch (Exception ex) {
                    // This catches failures raised while creating or starting the parse task and
                    // handles them the same way as a failed parse.
                    ex.printStackTrace();
                    setViewVisibilities(callback.getProgressbar(), callback.getRetryButton(), View.GONE, View.VISIBLE);
                    callback.onErrorResponse();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Removing the cached entry means that a retry of this URL finds no stored
                // response for it.
                VolleySingleton.getInstance().getRequestQueue().getCache().remove(key);
                String message = volleyError == null ? "error null" : volleyError.getMessage();
                // When the error has no message, toString is logged instead. The body of an HTTP
                // error response is logged too when it is present.
                message = message == null ? volleyError.toString() : message;
                Log.d(App.getTag(), message);
                if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    Log.d(App.getTag(), new String(volleyError.networkResponse.data));
                }
                setViewVisibilities(callback.getProgressbar(), callback.getRetryButton(), View.GONE, View.VISIBLE);
                callback.onErrorResponse();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                if (headers != null) {
                    for (String key : headers.keySet()) {
                        params.put(key, headers.get(key));
                    }
                }


                String urlWithoutHost = getUrl().substring(getUrl().indexOf("/", getUrl().indexOf("://") + 3));
                // UTC time to the minute. The same string goes into the hash and into the x-dt-1
                // header.
                String totalDt = DateTime.now(DateTimeZone.UTC).toString("yyyy-MM-dd HH:mm");
                // The hash input is path, key and time joined by underscores. Only its SHA1 digest
                // goes in x-hash-1.
                String totalString = String.format("%s_%s_%s", urlWithoutHost, SharedKey, totalDt);

                String hashHeader;
                try {
                    hashHeader = Common.SHA1(totalString);
                    params.put("x-hash-1", hashHeader);
                    params.put("x-dt-1", totalDt);

                    Log.d(App.getTag(), totalDt);
                    Log.d(App.getTag(), hashHeader);
                    Log.d(App.getTag(), urlWithoutHost);
                } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        // Responses are stored in Volley's cache, which is why forceRefresh and the error listener
        // clear it.
        request.setShouldCache(true);
        // A 20-second timeout with zero Volley retries and a multiplier of 1 means a single
        // attempt. Further attempts come only from the retry button.
        request.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20), 0, 1f));
        VolleySingleton.getInstance().getRequestQueue().add(request);

        if (callback.getRetryButton() != null) {
            // setOnClickListener replaces any earlier listener, so the button re-queues the latest
            // request made with this callback.
            callback.getRetryButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setViewVisibilities(callback.getProgressbar(), callback.getRetryButton(), View.VISIBLE, View.GONE);
                    // Re-adds the same request object with its URL and listeners. getHeaders runs
                    // again when the request is sent, so the timestamp and hash are rebuilt.
                    VolleySingleton.getInstance().getRequestQueue().add(request);
                }
            });
        }
    }

    /**
     * Null views are skipped, which lets callbacks with no UI return null for both.
     */
    private static void setViewVisibilities(View progressBar, View retryButton, int progressBarVisibility, int retryButtonVisibility) {
        if (progressBar != null) {
            progressBar.setVisibility(progressBarVisibility);
        }

        if (retryButton != null) {
            retryButton.setVisibility(retryButtonVisibility);
        }
    }
}
