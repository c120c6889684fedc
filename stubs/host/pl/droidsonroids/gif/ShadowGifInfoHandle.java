/*
 * Stand-in, for the tests and the start run, for the native part of android-gif-drawable 1.2.28: the
 * library's GifInfoHandle hands every call to a C decoder (libpl_droidsonroids_gif.so) that exists for
 * Android only. This Robolectric shadow decodes the GIF in Java instead (javax.imageio): its frames
 * (each drawn over the previous one at its position), each frame's delay from its graphic-control
 * extension, and the loop count of the NETSCAPE2.0 extension. Only the GifInfoHandle members that
 * GifDrawable(Resources, int) and its animation read are given; the others stay no-ops
 * (they answer 0 or false, as isOpaque should here).
 */
package pl.droidsonroids.gif;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

@Implements(value = GifInfoHandle.class, isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    private static final String FORMAT = "javax_imageio_gif_image_1.0";
    private static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";
    /** Browsers give frames without a delay (or below 20 ms) 100 ms; so does this decoder. */
    private static final int DEFAULT_DELAY_MS = 100;

    private int width;
    private int height;
    private final List<int[]> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private int loopCount;
    private int frameIndex = -1;
    private int loop;

    @Implementation
    protected static void __staticInitializer__() {
        // The real one loads the native library.
    }

    @Implementation
    protected void __constructor__(AssetFileDescriptor afd) throws IOException {
        try (InputStream in = afd.createInputStream(); ImageInputStream stream = ImageIO.createImageInputStream(in)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(stream, false, false);
            int[] canvas = null;
            for (int i = 0; ; i++) {
                IIOImage image;
                try {
                    image = reader.readAll(i, null);
                } catch (IndexOutOfBoundsException end) {
                    break;
                }
                IIOMetadataNode root = (IIOMetadataNode) image.getMetadata().getAsTree(FORMAT);
                if (canvas == null) {
                    IIOMetadataNode screen = (IIOMetadataNode) reader.getStreamMetadata().getAsTree(STREAM_FORMAT);
                    width = intAttribute(screen, "LogicalScreenDescriptor", "logicalScreenWidth");
                    height = intAttribute(screen, "LogicalScreenDescriptor", "logicalScreenHeight");
                    canvas = new int[width * height];
                    loopCount = loopCount(root);
                }
                drawOver(canvas, (BufferedImage) image.getRenderedImage(),
                        intAttribute(root, "ImageDescriptor", "imageLeftPosition"),
                        intAttribute(root, "ImageDescriptor", "imageTopPosition"));
                frames.add(canvas.clone());
                int delay = intAttribute(root, "GraphicControlExtension", "delayTime") * 10;
                delays.add(delay < 20 ? DEFAULT_DELAY_MS : delay);
            }
            reader.dispose();
        } finally {
            afd.close();
        }
        if (frames.isEmpty()) {
            throw new GifIOException(GifError.NO_FRAMES.errorCode, null);
        }
    }

    private void drawOver(int[] canvas, BufferedImage frame, int left, int top) {
        for (int y = 0; y < frame.getHeight() && top + y < height; y++) {
            for (int x = 0; x < frame.getWidth() && left + x < width; x++) {
                int argb = frame.getRGB(x, y);
                if ((argb >>> 24) != 0) {
                    canvas[(top + y) * width + left + x] = argb;
                }
            }
        }
    }

    private static int intAttribute(IIOMetadataNode root, String node, String attribute) {
        NodeList nodes = root.getElementsByTagName(node);
        return nodes.getLength() == 0 ? 0 : Integer.parseInt(((Element) nodes.item(0)).getAttribute(attribute));
    }

    /** The NETSCAPE2.0 application extension: sub-block 1, then the loop count (0 = forever). No extension: one loop. */
    private static int loopCount(IIOMetadataNode root) {
        NodeList extensions = root.getElementsByTagName("ApplicationExtension");
        for (int i = 0; i < extensions.getLength(); i++) {
            IIOMetadataNode extension = (IIOMetadataNode) extensions.item(i);
            byte[] data = (byte[]) extension.getUserObject();
            if ("NETSCAPE".equals(extension.getAttribute("applicationID")) && data != null && data.length >= 3 && data[0] == 1) {
                return (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
            }
        }
        return 1;
    }

    /**
     * Draws the next frame into the buffer and returns how long it stays (ms), or -1 once the last
     * allowed loop has ended.
     */
    @Implementation
    protected synchronized long renderFrame(Bitmap frameBuffer) {
        if (frameIndex == frames.size() - 1) {
            if (loopCount != 0 && loop + 1 >= loopCount) {
                return -1;
            }
            loop++;
            frameIndex = -1;
        }
        frameIndex++;
        frameBuffer.setPixels(frames.get(frameIndex), 0, width, 0, 0, width, height);
        return delays.get(frameIndex);
    }

    @Implementation
    protected synchronized int getCurrentFrameIndex() {
        return frameIndex;
    }

    @Implementation
    protected synchronized int getCurrentLoop() {
        return loop;
    }

    @Implementation
    protected synchronized int getLoopCount() {
        return loopCount;
    }

    @Implementation
    protected synchronized int getNumberOfFrames() {
        return frames.size();
    }

    @Implementation
    protected synchronized int getWidth() {
        return width;
    }

    @Implementation
    protected synchronized int getHeight() {
        return height;
    }

    /** The library's own reads its native pointer, which stays 0 here. Nothing recycles a drawable. */
    @Implementation
    protected boolean isRecycled() {
        return false;
    }
}
