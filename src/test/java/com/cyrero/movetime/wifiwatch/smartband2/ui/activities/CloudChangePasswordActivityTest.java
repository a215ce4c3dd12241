/*
 * Checks that a password change the cloud refuses leaves the screen open, shows the request-failed
 * toast and keeps the stored password. The user signs in, then the password is changed on the
 * server directly, so the current password the screen sends no longer matches. The test reaches
 * the change screen through Me and My account and submits there.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.cyrero.movetime.CloudUser;
import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.smartings.data.model.AccountModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The password change, reached through Me and My account, against the replacement cloud server. */
@RunWith(RobolectricTestRunner.class)
public class CloudChangePasswordActivityTest {

    @Test
    public void changeTheServerRefusesIsReportedAndTheScreenStays() throws Exception {
        try (CloudUser ann = CloudUser.signUp("ann.walker", "ann@mail.example", "Walk1234")) {
            // The sign-in happens before the server-side change, so the app holds the old
            // password.
            CloudUser.signIn("ann.walker", "Walk1234");
            // her other phone has changed the password since
            ann.send("PUT", "account/" + ann.uid, "{\"password\":\"Walk1234\",\"new_password\":\"Walk5678\"}");

            MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
            // Runs the Me screen's queued main-thread work before its row is tapped.
            shadowOf(Looper.getMainLooper()).idle();
            me.findViewById(R.id.my_account_layout).performClick();
            CloudAccountActivity account = Robolectric.buildActivity(CloudAccountActivity.class,
                    shadowOf(me).getNextStartedActivity()).setup().get();
            account.findViewById(R.id.change_password_layout).performClick();
            Intent change = shadowOf(account).getNextStartedActivity();
            CloudChangePasswordActivity screen = Robolectric.buildActivity(CloudChangePasswordActivity.class, change).setup().get();
            ((EditText) screen.findViewById(R.id.current_password_ed)).setText("Walk1234");
            ((EditText) screen.findViewById(R.id.new_password_ed)).setText("Walk9012");
            ((EditText) screen.findViewById(R.id.confirm_new_password_ed)).setText("Walk9012");
            // Cleared so that the pump below can only end on a toast raised by this submission.
            ShadowToast.reset();
            screen.findViewById(R.id.bt_refer).performClick();
            // The pump stops on either outcome, so a wrong outcome fails on the asserts rather
            // than on a time-out.
            CloudUser.pump(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null);

            assertFalse(screen.isFinishing());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_login_request_failed_error),
                    ShadowToast.getTextOfLatestToast());
            // The account model must still hold the password the app signed in with.
            assertEquals("Walk1234", AccountModel.getInstance().getAccount().getPassword());
        }
    }
}
