/*
 * Tries to recover from a failed Google API client connection by starting the resolution flow the
 * ConnectionResult carries. The outcome of that flow comes back to the activity with the given
 * requestCode. Returns true only when that flow was started.
 */
package com.fenlavex.multiplayer;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GameServicesUtils {

    public static boolean resolveConnectionFailure(final Activity activity,
                                                   final GoogleApiClient client, ConnectionResult result,
                                                   int requestCode) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // Try connecting again
                client.connect();
                return false;
            }
        } else {
            // No resolution is available, so nothing is started here.
            return false;
        }
    }
}
