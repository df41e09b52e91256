/*
 * Builds the endpoint URLs used by WebService. Every URL except the districts list is a path under
 * Common.getBaseWebsiteUrl(), and the districts URL comes from a string resource. Ids are appended
 * as plain path segments or query values, with no encoding step.
 */
package com.welrivio.stayconnected.service;

import android.support.annotation.NonNull;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;

import org.apache.commons.lang3.StringUtils;

public class WebServiceUrl {
    @NonNull
    public static String getDistrictsUrl() {
        return App.getAppContext().getString(R.string.district_list_url);
    }

    /**
     * page becomes a path segment and the schools a pipe-joined query value. Page 1 with ids {3,
     * 12} gives the base plus "/svc/news/list/1?schools=3|12". An empty array gives "?schools="
     * with nothing after it.
     */
    public static String getRecentNewsArticlesUrl(int page, int[] schoolIds) {
        String schoolIdsString = StringUtils.join(schoolIds, '|');
        return Common.getBaseWebsiteUrl() + "/svc/news/list/" + page + "?schools=" + schoolIdsString;
    }

    public static String getSingleNewsArticleUrl(int id) {
        return Common.getBaseWebsiteUrl() + "/svc/news/get/" + id;
    }

    public static String getNotificationUrl(int id) {
        return Common.getBaseWebsiteUrl() + "/svc/notification/get/" + id;
    }

    public static String getNotificationsUrl() {
        return Common.getBaseWebsiteUrl() + "/svc/notification/list/";
    }

    public static String getStaffListUrl() {
        return Common.getBaseWebsiteUrl() + "/svc/staff/list";
    }

    /**
     * schoolId is appended as the last path segment; for example, 5 gives the base plus
     * "/svc/staff/listbyschool/5".
     */
    public static String getStaffListBySchoolUrl(int schoolId) {
        return Common.getBaseWebsiteUrl() + "/svc/staff/listbyschool/" + schoolId;
    }

    public static String getSchoolListUrl() {
        return Common.getBaseWebsiteUrl() + "/svc/schools/list";
    }

    public static String getClosingsUrl() {
        return Common.getBaseWebsiteUrl() + "/svc/closings/get";
    }

    /**
     * Returns only the path. getEventData adds the start, end and schools query to it.
     */
    public static String getEventsListUrl() {
        return Common.getBaseWebsiteUrl() + "/svc/events/list";
    }

    public static String getNavigationUrl() {
        return Common.getBaseWebsiteUrl() + "/svc/navigation/get";
    }

    /**
     * Returns only the path. updateSubscriptions adds the r, s, t, o and fcm query to it.
     */
    public static String getSubscriptionUpdateUrl() {
        return Common.getBaseWebsiteUrl() + "/svc/subscription/update";
    }

    public static String getContentPageUrl(int id) {
        return Common.getBaseWebsiteUrl() + "/svc/contentpage/get/" + id;
    }

    public static String getDistrictInfoUrl() {
        return Common.getBaseWebsiteUrl() + "/svc/district/get";
    }
}
