/*
 * onCreate reads and crops the source image once through crop and shows it. The save button hands
 * that bitmap to deliver, which sets the activity result before finish. Cancel and back both
 * answer cancelResultCode. Subclasses change only the two protected hooks: how deliver returns the
 * bitmap and which code means cancel.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.cyrero.movetime.wifiwatch.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image of the intent's data URI to the centre part of ratio aspectX:aspectY, scaled to
 * outputX x outputY, shows it and on "use" hands it back: written as PNG to the "output" URI when
 * one is given, else (return-data) as the "data" bitmap of the result. Cancel or back returns
 * RESULT_CANCELED.
 */
public class CropActivity4 extends Activity {
    private static final String TAG = "CropActivity";
    /**
     * Kept so the save listener delivers the same bitmap that is shown.
     */
    protected Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        cropped = crop(getIntent());
        // A missing or unreadable source ends the screen at once with the cancel code, before any
        // button is wired.
        if (cropped == null) {
            setResult(cancelResultCode());
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(cropped);
        findViewById(R.id.crop_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deliver(cropped);
                finish();
            }
        });
        findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(cancelResultCode());
        finish();
    }

    protected int cancelResultCode() {
        return RESULT_CANCELED;
    }

    /**
     * The cropped and scaled bitmap, or null when the source cannot be read.
     */
    private Bitmap crop(Intent intent) {
        Uri source = intent.getData();
        if (source == null) {
            return null;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "cannot read " + source, e);
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int aspectX = intent.getIntExtra("aspectX", 0);
        int aspectY = intent.getIntExtra("aspectY", 0);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            // The largest centred part with the asked ratio.
            if ((long) width * aspectY > (long) height * aspectX) {
                // The source is wider than the ratio, so the full height is kept and the width is
                // trimmed: 4000x3000 at 1:1 gives 3000x3000.
                width = height * aspectX / aspectY;
            } else {
                // The source is taller or of equal ratio, so the full width is kept: 3000x4000 at
                // 16:9 gives a height of 3000*9/16 = 1687.
                height = width * aspectY / aspectX;
            }
        }
        // Centring offsets: for the 4000x3000 example, (4000 - 3000) / 2 = 500 from the left and 0
        // from the top.
        Bitmap part = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
                (bitmap.getHeight() - height) / 2, width, height);
        int outputX = intent.getIntExtra("outputX", 0);
        int outputY = intent.getIntExtra("outputY", 0);
        // Scales to exactly outputX x outputY, which may stretch the part when that ratio differs
        // from aspectX:aspectY.
        if (outputX > 0 && outputY > 0) {
            part = Bitmap.createScaledBitmap(part, outputX, outputY, true);
        }
        return part;
    }

    protected void deliver(Bitmap bitmap) {
        Intent result = new Intent();
        // When the caller names an output URI, the PNG is written there and only that URI comes
        // back.
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException | SecurityException e) {
                Log.w(TAG, "cannot write " + output, e);
                // A failed write leaves the cancel code set; the save listener still finishes the
                // activity afterwards.
                setResult(cancelResultCode());
                return;
            }
            result.setData(output);
        } else {
            // Without an output URI, the bitmap itself travels in the result intent.
            result.putExtra("data", bitmap);
        }
        setResult(RESULT_OK, result);
    }
}
