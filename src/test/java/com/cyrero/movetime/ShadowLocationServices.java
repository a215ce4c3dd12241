/*
 * Replaces LocationServices.getSettingsClient so that a location-settings check is answered from
 * the device's LocationManager instead of a Play services connection. The client re-reads the GPS
 * and network providers on every checkLocationSettings call, so a test can switch providers on or
 * off between checks and see the new answer.
 */
package com.cyrero.movetime;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for Google Play services' location settings check, which the host lacks (its
 * client fails with no Play services to ask): answers as on a phone with Play services, from the
 * phone's location providers: met while the location is on, else unavailable.
 */
@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        // A new client is built on each call, and it captures the caller's context to look up the
        // LocationManager.
        return new SettingsClient() {
            @Override
            public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
                LocationManager locations = context.getSystemService(LocationManager.class);
                boolean gps = locations.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network = locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                // The check fails if location is off overall or if both providers are off. For
                // example, with location on and only the network provider enabled, it still
                // succeeds and reports network usable and GPS not.
                if (!locations.isLocationEnabled() || !(gps || network)) {
                    // The failure arrives as a task holding an ApiException, whose status code
                    // SETTINGS_CHANGE_UNAVAILABLE is what a caller reads.
                    return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
                }
                // The flags go in as usable GPS, network and BLE, then present GPS, network and
                // BLE. Each provider's present flag copies its usable flag, and BLE is reported
                // neither usable nor present.
                return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS,
                        new LocationSettingsStates(gps, network, false, gps, network, false))));
            }

            @Override
            public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
                return null;
            }
        };
    }
}
