/*
 * A settings-screen dialog that lists districts fetched from the web service and reports the one
 * the user taps. The constructor sets up the dialog, and each time it is shown onBindDialogView
 * wires the filter box, list and adapter before starting the district request with this object as
 * the callback. onResponse stores the districts in Common keyed by id and fills the adapter, while
 * the text watcher narrows the visible rows as the user types. The selection goes out only through
 * the listener set with setDistrictSelectedListener, since nothing is persisted.
 */
package com.welrivio.stayconnected.fragments;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.OnDistrictSelectedListener;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.adapters.DistrictListAdapter;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SelectDistrictDialogPreference extends DialogPreference
        implements AdapterView.OnItemClickListener, IWebServiceCallback<District[]> {

    private ListView mDistrictListView;
    private DistrictListAdapter mDistrictAdapter;
    private OnDistrictSelectedListener mDistrictSelectedListener;
    private ProgressBar mProgressBar;
    private Button mRetryButton;

    /**
     * The positive button is removed, so the only way to pick is tapping a row. The negative
     * button is kept only when Common already holds a selected district, which forces a first-time
     * user to choose.
     */
    public SelectDistrictDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        setDialogLayoutResource(R.layout.dialog_select_district);
        District district = Common.getSelectedDistrict();
        setPositiveButtonText(null);

        if (district == null)
        {
            // don't allow cancelling the dialog if a selection
            // has not been made.
            setNegativeButtonText(null);
        }
    }

    /**
     * DialogPreference.showDialog(Bundle) is protected, so this wrapper lets other classes open
     * the dialog, passing no saved state.
     */
    public void showDialog()
    {
        showDialog(null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The dialog view is inflated anew on each show, so every view reference and the adapter
        // are re-read here rather than kept from an earlier show.
        mDistrictListView = (ListView)view.findViewById(R.id.district_list);
        mDistrictListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mRetryButton = (Button)view.findViewById(R.id.retry);
        mProgressBar = (ProgressBar)view.findViewById(R.id.progress_indicator);

        EditText districtFilter = (EditText)view.findViewById(R.id.district_filter);

        // Each keystroke re-filters the adapter with the whole current text, so deleting
        // characters widens the list again.
        districtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mDistrictAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mDistrictAdapter = new DistrictListAdapter(App.getAppContext());
        mDistrictListView.setAdapter(mDistrictAdapter);
        mDistrictListView.setOnItemClickListener(this);

        // start the request
        WebService.getDistricts(this);
    }

    public void setDistrictSelectedListener(OnDistrictSelectedListener listener)
    {
        mDistrictSelectedListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position refers to the currently filtered rows, so the adapter's getItem returns the
        // district the user actually saw.
        District item = mDistrictAdapter.getItem(position);
        if (mDistrictSelectedListener != null)
        {
            mDistrictSelectedListener.districtSelected(item);
        }
    }

    /**
     * Get the ProgressBar associated with webservice calls.
     *
     * @return The ProgressBar associated with webservice calls.
     */
    @Override
    public ProgressBar getProgressbar() {
        return mProgressBar;
    }

    /**
     * Get the retry button
     *
     * @return The retry button for failed web service calls.
     */
    @Override
    public Button getRetryButton()
    {
        return mRetryButton;
    }

    /**
     * A null array leaves both the list and Common untouched. Otherwise every district is put in
     * the map by getId, so a repeated id keeps only the later entry. For example, ids "a", "b",
     * "a" give two map entries but three rows in the adapter.
     */
    @Override
    public void onResponse(District[] districts) {
        if (districts != null)
        {
            Map<String, District> districtMap = new HashMap<>(districts.length);
            for(int i = 0; i < districts.length; i++)
            {
                districtMap.put(districts[i].getId(), districts[i]);
            }
            Common.setDistricts(districtMap);
            mDistrictAdapter.addAll(Arrays.asList(districts));
            mDistrictAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onErrorResponse() {

    }
}
