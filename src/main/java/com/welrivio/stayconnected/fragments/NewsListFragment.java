/*
 * Shows a paged, sorted list of news articles for one school ID, where -1 means no school argument
 * was given. Pages of 20 are requested from WebService. Each response is merged into mNewsData
 * keyed by news ID, so an article returned twice keeps a single entry. A background task attaches
 * school names, sorts the merged set and refills the adapter on the UI thread. A scroll listener
 * requests the next page when the user stops at the end of the list, and mIsLoading blocks
 * overlapping requests. The merged data is saved across recreation, and tapping a row opens
 * NewsItemDetailFragment on the back stack.
 */
package com.welrivio.stayconnected.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.adapters.NewsListAdapter;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.data.NewsArticle;
import com.welrivio.stayconnected.data.School;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * A fragment representing a list of NewsArticles.
 */
public class NewsListFragment extends WelriVioFragment implements IWebServiceCallback<NewsArticle[]>{
    /**
     * Written from the AsyncTask's background thread and read on the main thread in
     * onSaveInstanceState, hence a ConcurrentHashMap.
     */
    private Map<Integer, NewsArticle> mNewsData;
    private NewsListAdapter mAdapter;
    private ListView mNewsList;
    /**
     * The root view is cached so a return from the back stack reuses the same list, adapter and
     * data instead of rebuilding them.
     */
    private View mSelf;
    private static String ARG_NEWS_ARRAY = "ARG_NEWS_ARRAY";
    /**
     * True from the moment a page is requested until onPostExecute or onErrorResponse clears it.
     */
    private boolean mIsLoading;
    private static String ARG_SCHOOLID = "ARG_SCHOOLID";
    private int mSchoolId = -1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NewsListFragment() {
    }

    public static NewsListFragment newInstance(int schoolId) {
        NewsListFragment fragment = new NewsListFragment();
        // The ID is also placed in the arguments, and onCreate re-reads it from there, so it
        // survives recreation by the fragment manager.
        fragment.mSchoolId = schoolId;
        Bundle args = new Bundle();
        args.putInt(ARG_SCHOOLID, schoolId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Values are saved in map order, not sorted order; on restore they go back through
        // onResponse, which sorts them again.
        if(mNewsData != null)
            outState.putSerializable(ARG_NEWS_ARRAY, mNewsData.values().toArray(new NewsArticle[mNewsData.size()]));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is assumed non-null here, which holds when the fragment is created
        // through newInstance.
        mSchoolId = getArguments().getInt(ARG_SCHOOLID, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds the view; later calls return mSelf unchanged and keep the
        // loaded data.
        if (mNewsList == null) {
            mNewsData = new ConcurrentHashMap<>();
            mIsLoading = false;
            mSelf = inflater.inflate(R.layout.fragment_news_list, container, false);
            mNewsList = (ListView) mSelf.findViewById(R.id.news_list);

            // Set OnItemClickListener so we can be notified on item clicks
            mNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NewsArticle item = (NewsArticle)parent.getItemAtPosition(position);
                    NewsItemDetailFragment fragment = NewsItemDetailFragment.newInstance(item);
                    getFragmentManager()
                            .beginTransaction()
                            .addToBackStack(null)
                            .replace(R.id.content_frame, fragment, fragment.getTitle())
                            .commit();
                }
            });
            mAdapter = new NewsListAdapter(getActivity());
            mNewsList.setAdapter(mAdapter);
            mNewsList.setOnScrollListener(new AbsListView.OnScrollListener() {
                // These fields carry scroll state between onScroll and onScrollStateChanged,
                // because only the latter decides whether to load.
                public int currentFirstVisibleItem;
                public int currentScrollState;
                public int currentVisibleItemCount;
                public int totalItemCount;
                public int lastSeenItem;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    this.currentScrollState = scrollState;
                    this.isScrollCompleted();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    this.currentFirstVisibleItem = firstVisibleItem;
                    this.currentVisibleItemCount = visibleItemCount;
                    // One past the last visible index; for example, first 15 with 5 visible gives
                    // 20, which equals a total of 20 when the end of the list is on screen.
                    this.lastSeenItem = firstVisibleItem + visibleItemCount;
                    this.totalItemCount = totalItemCount;
                }

                // Loads the next page of 20 articles once the list has been scrolled to the end
                private void isScrollCompleted() {
                        if (this.lastSeenItem == this.totalItemCount){
                            if(this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_IDLE) {
                                // Pages hold 20 items, so the page number is total / 20: 20 items
                                // requests page 1 and 40 requests page 2. A total such as 35 is
                                // not a multiple of 20, so no further request is made.
                                if(!mIsLoading && (this.totalItemCount%20 == 0) ){
                                    loadNewsItems(this.totalItemCount/20);
                                }
                            }
                        }
                }
            });

            NewsArticle[] newsArray = null;
            if(savedInstanceState != null){
                newsArray = (NewsArticle[]) savedInstanceState.getSerializable(ARG_NEWS_ARRAY);
                Log.d(App.getTag(), "got saved data");
            }
            if(newsArray != null){
                onResponse(newsArray);
            }
            else {
                // With no saved data, loading starts with page 0.
                loadNewsItems(0);
            }
        }
        return mSelf;
    }

    private void loadNewsItems(int startPos){
        // The flag is set before the call, so scroll events during the request cannot start a
        // second one.
        mIsLoading = true;
        WebService.getRecentNewsArticles(this, startPos, false, mSchoolId);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onResponse(final NewsArticle[] response) {
        if(response != null) {
            // Name lookup, merging and sorting run off the UI thread; only onPostExecute touches
            // the adapter.
            AsyncTask<Void, Void, List<NewsArticle>> t = new AsyncTask<Void, Void, List<NewsArticle>>() {
                @Override
                protected List<NewsArticle> doInBackground(Void... params) {
                    HashMap<Integer, String> schoolsMap = new HashMap<>();
                    District d = Common.getSelectedDistrict();
                    List<School> schools = Common.getAllSchools();
                    if (schools != null) {
                        for (School s : schools) {
                            schoolsMap.put(s.getId(), s.getName());
                        }
                    }
                    // ID 0 is mapped to the selected district's name, so articles tagged 0 show
                    // the district.
                    schoolsMap.put(0, d.getName());
                    for (NewsArticle n : response) {
                        // If the school list is unavailable, each article gets an empty schools
                        // string instead of looking up names.
                        if (schools != null) {
                            ArrayList<String> schs = new ArrayList<>();
                            for (int id : n.getSchools()) {
                                // An ID missing from schoolsMap adds null, which StringUtils.join
                                // writes as an empty string between the separators.
                                schs.add(schoolsMap.get(id));
                            }
                            n.setSchoolsString(StringUtils.join(schs, ", "));
                        } else {
                            n.setSchoolsString("");
                        }
                        mNewsData.put(n.getNewsID(), n);
                    }
                    Log.d(App.getTag(), "--------- DONE ADDING NEWS --------------");
                    // The list is built from the whole map, so the adapter receives every page
                    // loaded so far, not just this response.
                    List<NewsArticle> lst = new ArrayList<>(mNewsData.values());
                    // Uses NewsArticle's own compareTo for the display order.
                    Collections.sort(lst);
                    return lst;
                }
                @Override
                protected void onPostExecute(List<NewsArticle> newsArticles) {
                    // The adapter is cleared and refilled so its rows always match the merged,
                    // sorted map.
                    mAdapter.clear();
                    mAdapter.addAll(newsArticles);
                    mAdapter.notifyDataSetChanged();
                    // Cleared only after the rows are shown, so the next page can be triggered by
                    // the updated totalItemCount.
                    mIsLoading = false;
                }
            };
            t.execute();
        }
    }

    @Override
    public void onErrorResponse() {
        // Clearing the flag on error lets a later scroll to the end retry the same page.
        mIsLoading = false;
    }

    @Override
    public String getTitle() {
        return "News";
    }
}
