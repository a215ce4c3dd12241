package com.cyrero.movetime.common.models.account.databinding;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;

import com.cyrero.movetime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginContentBindingTest {

    @Test
    public void loginScreenBindingFindsItsContainerAndRunsItsBindings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        LoginContentBinding binding = DataBindingUtil.setContentView(activity, R.layout.activity_login);

        assertSame(activity.findViewById(R.id.login_content_layout), binding.loginContentLayout);
        assertTrue(binding.getRoot() instanceof CoordinatorLayout);
        assertTrue(binding.hasPendingBindings());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(binding.hasPendingBindings());
    }
}
