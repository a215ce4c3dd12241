/*
 * Shares a photo to Facebook as soon as its view is created. It builds a FacebookShareHelper for a
 * file at a fixed local path, set to finish the host activity, and opens the share dialog.
 * Activity results are forwarded to the helper so its share callback runs.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities.emotion.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrero.movetime.wifiwatch.R;

import java.io.File;

public class FacebookSharePhotoFragment extends Fragment {

    private static final String TAG = "c";

    private FacebookShareHelper shareHelper;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.facebook_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        File file = new File("/sdcard/DCIM/Camera/IMG_20150825_094351.jpg");
        // The true argument makes the helper finish the host activity after the share ends.
        shareHelper = new FacebookShareHelper(this, true, Uri.fromFile(file));
        shareHelper.share();
    }


    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // shareHelper is only assigned in onViewCreated, so this forwarding expects the view to
        // have been created first.
        shareHelper.onActivityResult(requestCode, resultCode, data);
    }
}
