// Stand-in for the maker's statistics service, which no registry serves:
// it only logs each event it is given.
package com.oppo.statistics;

import android.content.Context;
import android.util.Log;

public class NearMeStatistics {

    private static final String TAG = "NearMeStatistics";

    public static void onEvent(Context context, String event) {
        Log.i(TAG, "onEvent " + event);
    }
}
