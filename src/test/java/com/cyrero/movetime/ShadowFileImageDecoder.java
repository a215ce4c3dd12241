package com.cyrero.movetime;

import android.graphics.ImageDecoder;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host fix for Robolectric's image decoder: from Android 14 the platform opens a file or content
 * source through nCreate(FileDescriptor, long, boolean, Source), which Robolectric's decoder does
 * not implement, so ImageView.setImageURI stops on a null decoder. This reads the descriptor's bytes
 * and hands them to the decoder's own byte-array entry; everything else is Robolectric's.
 */
@Implements(ImageDecoder.class)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source src) throws IOException {
        // read from where the platform has placed the descriptor; the descriptor stays open for it
        FileInputStream in = new FileInputStream(fd);
        byte[] data = length < 0 ? in.readAllBytes() : in.readNBytes((int) length);
        return nCreate(data, 0, data.length, preferAnimation, src);
    }
}
