/*
 * AppCompat base activity that only wraps its base context through LocaleUtil, without
 * BaseActivity's permission requests on resume.
 */
package com.cyrero.movetime.wifiwatch.smartband2.permissions;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;

public class BaseActivity2 extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleUtil.wrapContextLocale(newBase));
    }
}
