/*
 * Callback through which the district picker hands the chosen district to its listener.
 */
package com.welrivio.stayconnected;

import com.welrivio.stayconnected.data.District;

/**
 * Told when the user picks a district in the district picker.
 */
public interface OnDistrictSelectedListener {

    void districtSelected(District district);
}
