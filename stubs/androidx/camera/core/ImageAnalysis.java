// Stand-in for CameraX and the camera device behind it (CameraX is not served here): only the
// members the component calls, plus what a test reads of the device.
package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** While bound, hands the analyzer a frame of the lens's scene four times a second. */
public class ImageAnalysis extends UseCase {

    private static final long FRAME_INTERVAL = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Executor executor;
    private Analyzer analyzer;

    private final Runnable frameLoop = new Runnable() {
        @Override
        public void run() {
            if (camera == null) {
                return;
            }
            if (analyzer != null) {
                final Analyzer target = analyzer;
                final ImageProxy frame = camera.analysisFrame();
                // Here frames keep coming whether or not the last was closed; CameraX waits for
                // close first.
                executor.execute(() -> target.analyze(frame));
            }
            handler.postDelayed(this, FRAME_INTERVAL);
        }
    };

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public void attach(Camera camera) {
        super.attach(camera);
        handler.removeCallbacks(frameLoop);
        if (camera != null) {
            handler.post(frameLoop);
        }
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static class Builder {
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
