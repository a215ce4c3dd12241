/*
 * Checks that a fitness-account link made on another device reaches this phone after login. A bind
 * request with tokens and an account name is posted to the cloud for the new user, and the user
 * then logs in again. The test pumps until the main screen, built by hand from its start intent,
 * has put that account name into the FitClient singleton, then reads the refresh token from the
 * same singleton.
 */
package com.cyrero.movetime.wifiwatch.smartband2.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cyrero.movetime.CloudUser;
import com.cyrero.movetime.wifiwatch.smartband2.googleFit.FitClient;
import com.cyrero.movetime.wifiwatch.ui.activitys.MoveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Google Fit link's status, as the main screen fetches it after login. */
@RunWith(RobolectricTestRunner.class)
public class CloudGoogleFitRequestTest {

    @Test
    public void theMainScreenFetchesTheGoogleFitLinkFromTheCloud() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (CloudUser ann = CloudUser.signUp("ann.walker", "ann@mail.example", "Walk1234")) {
            // Her other phone linked her Google account.
            ann.send("POST", "/api/v1/googlefit/bind/user", "{\"userId\":\"" + ann.uid
                    + "\",\"refreshToken\":\"r-1\",\"accessToken\":\"a-1\",\"accountName\":\"ann.fit@mail.example\"}");

            CloudUser.logIn("ann.walker", "Walk1234");
            CloudUser.pump(() -> {
                // Robolectric records started activities without running them, and
                // getNextStartedActivity consumes each record, so the main screen is built here at
                // most once per start intent.
                Intent started = shadowOf(app).getNextStartedActivity();
                if (started != null && started.getComponent() != null
                        && MoveActivity.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildActivity(MoveActivity.class, started).setup();
                }
                return "ann.fit@mail.example".equals(FitClient.getInstance(app).getAccountName());
            });
            assertEquals("r-1", FitClient.getInstance(app).getRefreshToken());
        }
    }
}
