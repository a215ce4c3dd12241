package com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The watch-face crop: the same crop as CropActivity4, but the result carries the path of a
 * temporary JPEG under "data-path" (the reader deletes it), and backing out answers result code 1.
 */
public class CropActivity5 extends CropActivity4 {

    @Override
    protected int cancelResultCode() {
        return 1;
    }

    @Override
    protected void deliver(Bitmap bitmap) {
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.w("CropActivity5", "cannot write " + file, e);
            setResult(cancelResultCode());
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("data-path", file.getAbsolutePath()));
    }
}
