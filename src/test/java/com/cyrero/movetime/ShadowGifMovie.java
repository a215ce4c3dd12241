package com.cyrero.movetime;

import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Host stand-in for android.graphics.Movie, which Robolectric leaves to natives it does not have
 * (every decode answers null). Decodes the GIF with the JDK's reader and keeps its size and its
 * length (the sum of its frames' delays, as the platform counts it). Anything that is not a GIF
 * decodes to null, as on a device. Setting the time and drawing stay no-ops.
 */
@Implements(Movie.class)
public class ShadowGifMovie {
    private int width;
    private int height;
    private int duration;

    @Implementation
    protected static Movie decodeStream(InputStream is) {
        if (is == null) {
            return null;
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(is)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            if (!"gif".equalsIgnoreCase(reader.getFormatName())) {
                return null;
            }
            reader.setInput(in);
            int length = 0;
            for (int i = 0, frames = reader.getNumImages(true); i < frames; i++) {
                IIOMetadataNode tree = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                NodeList control = tree.getElementsByTagName("GraphicControlExtension");
                if (control.getLength() > 0) {
                    // GIF delays are in hundredths of a second
                    length += 10 * Integer.parseInt(((Element) control.item(0)).getAttribute("delayTime"));
                }
            }
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
            ShadowGifMovie shadow = Shadow.extract(movie);
            shadow.width = reader.getWidth(0);
            shadow.height = reader.getHeight(0);
            shadow.duration = length;
            return movie;
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return duration;
    }
}
