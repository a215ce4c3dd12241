package com.cyrero.movetime;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Host stand-in for the phone's camera: Robolectric's camera hands its picture callbacks no bytes.
 * A shot here goes as on a phone: the shutter, then the JPEG callback with a real JPEG (a small
 * grey picture the JDK encodes). Opening a camera that another app holds ({@link #inUse}) fails
 * as on a phone; otherwise opening, parameters and the preview stay Robolectric's.
 */
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {
    /** Ids of the cameras another app holds. */
    public static final Set<Integer> inUse = new HashSet<>();

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open(int cameraId) {
        if (inUse.contains(cameraId)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture(), camera);
        }
    }

    private static byte[] picture() {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0x808080);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
