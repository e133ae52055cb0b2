// Stand-in for CameraX and the camera device behind it (CameraX is not served here): only the
// members the component calls, plus what a test reads of the device.
package androidx.camera.core;

import java.nio.ByteBuffer;

/** A YUV_420_888 analysis frame: a Y, a U and a V plane, the chroma planes at half size. */
public class ImageProxy {

    private final int width;
    private final int height;
    private final PlaneProxy[] planes;
    private final ImageInfo imageInfo;

    ImageProxy(int width, int height, PlaneProxy[] planes, int rotationDegrees) {
        this.width = width;
        this.height = height;
        this.planes = planes;
        this.imageInfo = new ImageInfo(rotationDegrees);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public PlaneProxy[] getPlanes() {
        return planes;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public void close() {
    }

    public static class PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;

        PlaneProxy(byte[] data, int rowStride) {
            this.buffer = ByteBuffer.wrap(data);
            this.rowStride = rowStride;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getRowStride() {
            return rowStride;
        }

        /**
         * Always 1 in this stub; a device's U and V planes may report 2.
         */
        public int getPixelStride() {
            return 1;
        }
    }
}
