/*
 * Wraps CameraX for a single PreviewView whose context must be both an Activity and a
 * LifecycleOwner, since it is cast to each. startCamera waits for the process camera provider and
 * then calls bindPreview, which binds a preview, an ImageCapture and an ImageAnalysis to that
 * lifecycle and hands every analysis frame to the current BaCameraAnalyser. setScanConfig has to
 * run before startCamera, because the provider listener reads the config and the frame analyser
 * without null checks. Touches on the preview drive tap-to-focus and pinch zoom. A main-looper
 * timer re-applies a fixed auto-zoom ratio chosen by mode, scaling the view itself when the camera
 * reports no zoom range, and saved files can be centre-cropped to the preview's aspect and size.
 */
package com.ba.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.util.Size;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.ba.camera.analyser.BaCameraAnalyser;
import com.ba.camera.model.BaCameraConfig;
import com.ba.camera.utils.BeepManager;
import com.ba.camera.utils.BitmapUtil;
import com.ba.camera.utils.PCU;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

/**
 * Every callback registered here runs on the main thread: the provider listener, the frame
 * analyser, the auto-zoom handler, the touch listener and the capture callback. The fields below
 * are therefore shared without locking.
 */
public class CameraManager {
    // 相机控制器
    private Camera mCamera;

    // 摄像头选择器
    CameraSelector cameraSelector;

    // 上下文
    private Context mContext;

    // 生命周期拥有者
    private LifecycleOwner mLifecycleOwner;

    // 预览视图
    private PreviewView mPreviewView;

    // 相机配置
    private BaCameraConfig scanConfig;

    // 相机分析器
    private BaCameraAnalyser cameraAnalyser;

    // 蜂鸣器管理
    private BeepManager beepManager;

    // 悬停触摸时间，默认150ms算手动触发对焦
    private static final int HOVER_TAP_TIMEOUT = 150;
    // 悬停触摸距离，默认20算手动触发对焦
    private static final int HOVER_TAP_SLOP = 20;

    // 悬停手指触摸时间
    private long mLastHoverTapTime;
    // 手指按下时的x坐标
    private float mDownX;
    // 手指按下时的y坐标
    private float mDownY;
    // 是否是点击触摸
    private boolean isClickTap;


    /**
     * 图像获取
     */
    ImageCapture imageCapture;
    //相机数据
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;


    //自动变焦相关变量
    private boolean isAutoZoomEnabled = false;
    /**
     * Only "TONGUE" and "FACE" are matched in calculateOptimalZoomRatio; any other string, null
     * included, falls through to the default ratio of 1.0.
     */
    private String autoZoomMode = "FACE"; // FACE 或 TONGUE
    /**
     * Holds the last ratio sent by auto zoom only; pinch zoom through zoomTo does not update it,
     * so the 0.05 threshold in performAutoZoom compares against auto zoom's own last value.
     */
    private float currentZoomRatio = 1.0f;
    /**
     * Starts at 0, so the first performAutoZoom call always passes the throttle, because the
     * current time minus 0 is far above 500.
     */
    private long lastAutoZoomTime = 0;
    /**
     * Serves as both the timer delay and the throttle window in performAutoZoom.
     */
    private static final long AUTO_ZOOM_INTERVAL = 500; // 定时器间隔，500ms检测一次
    
    // 自动变焦定时器
    private android.os.Handler autoZoomHandler;
    /**
     * Re-posts itself only while auto zoom is enabled and a camera is bound; once a run sees
     * either condition false, the chain ends until startAutoZoomTimer posts it again.
     */
    private Runnable autoZoomRunnable;

    // 当前摄像头方向（true为前置，false为后置）
    private boolean isCurrentlyFacingFront = false;
    
    /**
     * 获取实例对象。
     *
     * @param context     上下文。
     * @param previewView 预览视图。
     * @return 返回当前相机管理工具类对象。
     */
    public static CameraManager getInstance(Context context, PreviewView previewView) {
        // Builds a new manager on every call with nothing cached, and each manager installs its
        // own touch listener on the view, replacing any earlier one.
        return new CameraManager(context, previewView);
    }

    /**
     * 初始化。
     *
     * @param context     上下文。
     * @param previewView 预览视图。
     */
    public CameraManager(Context context, PreviewView previewView) {
        this.mContext = context;
        this.mPreviewView = previewView;
        // Runs after both fields are set, because initDatas casts mContext and installs a touch
        // listener on mPreviewView.
        initDatas();
    }

    /**
     * 设置分析器参数，要在startCamera之前。
     */
    public void setScanConfig(BaCameraConfig scanConfig) {
        // A null config still rebuilds the analyser, while the beep, vibrate and auto-zoom
        // settings keep their previous values.
        this.scanConfig = scanConfig;
        
        // 记录自动变焦配置
        if (scanConfig != null) {
            beepManager.setPlayBeep(scanConfig.isShowBeep());
            beepManager.setVibrate(scanConfig.isShowVibrate());
            this.isAutoZoomEnabled = scanConfig.isAutoZoomEnabled();
            // Stored as given, unlike setAutoZoomEnabled, which replaces a null mode with "FACE".
            this.autoZoomMode = scanConfig.getAutoZoomMode();
        }
        
        // The analyser is rebuilt on every call, so each new config replaces the previous
        // analyser. takePhoto needs this to have run once, or cameraAnalyser is null.
        initCameraAnalyser();
    }

    /**
     * 初始化其他数据。
     */
    private void initDatas() {
        // A context that is not a LifecycleOwner throws ClassCastException here, from inside the
        // constructor.
        mLifecycleOwner = (LifecycleOwner) mContext;
        beepManager = new BeepManager(mContext);

        // 设置缩放手势
        initScaleGesture();
        
        // 初始化自动变焦定时器
        initAutoZoomTimer();
    }
    
    /**
     * 初始化自动变焦定时器
     */
    private void initAutoZoomTimer() {
        // Bound to the main looper, so auto-zoom runs share the UI thread with the camera and
        // touch callbacks.
        autoZoomHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        autoZoomRunnable = new Runnable() {
            @Override
            public void run() {
                // Checks the conditions on each run instead of relying on removal, so disabling
                // auto zoom also ends a chain that is already in progress.
                if (isAutoZoomEnabled && mCamera != null) {
                    performAutoZoom();
                    // 继续下一次定时触发
                    autoZoomHandler.postDelayed(this, AUTO_ZOOM_INTERVAL);
                }
            }
        };
    }

    /**
     * 开启相机服务。
     */
    public void startCamera() {
        // Kept in a field because bindPreview and stopCamera both call get() on it later.
        cameraProviderFuture = ProcessCameraProvider.getInstance(mContext);
        PCU.abc((Activity) mContext);
        // The listener runs on the main executor only once the provider is ready, so the get()
        // inside bindPreview returns at once instead of blocking.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                // Reads scanConfig without a null check, so setScanConfig must have run before the
                // provider becomes ready.
                boolean useFrontCamera = scanConfig.isFacingFront();
                
                // 如果是平板设备，强制使用后置摄像头
                if (scanConfig.isTablet()) {
                    useFrontCamera = false;
                    Log.i("CameraManager", "Tablet device detected, using rear camera by default");
                }
                
                // Also sets isCurrentlyFacingFront, which switchCamera later inverts.
                bindPreview(useFrontCamera);
            }
        }, ContextCompat.getMainExecutor(mContext));
    }

    /**
     * 切换前后摄像头
     */
    public void switchCamera() {
        // Each call binds the side opposite the recorded one, so successive calls alternate front,
        // rear, front. Before startCamera, bindPreview's get() on the null future throws and is
        // logged there.
        try {
            // 如果是平板设备，不允许切换摄像头
            if (scanConfig != null && scanConfig.isTablet()) {
                Log.w("CameraManager", "Tablet device only supports rear camera, cannot switch");
                return;
            }
            
            // 使用记录的摄像头方向进行切换
            bindPreview(!isCurrentlyFacingFront);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 设置摄像头方向
     * @param useFrontCamera true为前置摄像头，false为后置摄像头
     */
    public void setCameraFacing(boolean useFrontCamera) {
        try {
            // A front request on a tablet is rebound to the rear camera rather than refused,
            // unlike switchCamera, which just returns.
            if (scanConfig != null && scanConfig.isTablet() && useFrontCamera) {
                Log.w("CameraManager", "Tablet device only supports rear camera, forcing rear camera");
                bindPreview(false);
                return;
            }
            
            bindPreview(useFrontCamera);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds all three use cases on every call and swaps them in for the previous ones. Any
     * exception is logged and swallowed, so callers get no signal that binding failed.
     */
    private void bindPreview(boolean isFacingFront) {
        try {
            // 如果是平板设备，强制使用后置摄像头
            if (scanConfig != null && scanConfig.isTablet()) {
                isFacingFront = false;
                Log.i("CameraManager", "Tablet device detected, using rear camera");
            }
            
            // 更新摄像头方向状态
            isCurrentlyFacingFront = isFacingFront;
            
            // Blocks the calling thread until the provider is ready; from the startCamera listener
            // the future is already complete.
            ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
            Preview preview = new Preview.Builder().build();
            // A new Preview is built on each bind, so the view's surface is re-attached after
            // every camera switch.
            preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
            CameraSelector.Builder builder = new CameraSelector.Builder();
            if (isFacingFront) {
                builder.requireLensFacing(CameraSelector.LENS_FACING_FRONT);
            } else {
                builder.requireLensFacing(CameraSelector.LENS_FACING_BACK);
            }
            cameraSelector = builder.build();

            // The first bind has nothing to release. Later binds remove the old preview, capture
            // and analysis use cases so the same types can be bound again with the new selector.
            if (mCamera != null) {
                // 如果camera不为空，解除绑定之前的预览绑定和分析器，以便于重新绑定
                cameraProviderFuture.get().unbindAll();
            }

            //图像获取
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // getDisplay() returns null while the view is detached; the call then throws, and
                // the catch logs it with nothing newly bound.
                ImageCapture.Builder builderImage = new ImageCapture.Builder()
                        .setTargetRotation(mPreviewView.getDisplay().getRotation());
                
                // 设置图像质量
                if (scanConfig != null) {
                    // getOptimalResolution always returns a size, so a set config always fixes a
                    // target resolution; without a config CameraX chooses its own.
                    Size targetResolution = getOptimalResolution(scanConfig.getCaptureQuality());
                    if (targetResolution != null) {
                        builderImage.setTargetResolution(targetResolution);
                    }
                }
                
                // Assigned only on this SDK branch; below it the field keeps its earlier value,
                // null on the first bind.
                imageCapture = builderImage.build();
            }
            // 分析帧交给当前的分析器，setScanConfig 重建分析器后也由新的接收
            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().build();
            // Frames arrive on the main thread. The analyser field is read per frame rather than
            // captured, so it must already exist when the first frame comes, and the frame is
            // passed on without being closed here.
            imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(mContext), new ImageAnalysis.Analyzer() {
                @Override
                public void analyze(@NonNull ImageProxy image) {
                    cameraAnalyser.analyze(image);
                }
            });
            // The returned Camera is kept for zoom, focus and torch calls, which all do nothing
            // while mCamera is null.
            mCamera = cameraProvider.bindToLifecycle(mLifecycleOwner, cameraSelector, imageCapture, preview, imageAnalysis);
            
            // 如果自动变焦已启用，重新启动定时器以确保在相机重新绑定后定时器正常工作
            if (isAutoZoomEnabled) {
                // startAutoZoomTimer cancels any pending run before posting, so rebinding never
                // leaves two timer chains running.
                startAutoZoomTimer();
                Log.i("CameraManager", "Auto zoom restarted after camera binding, mode: " + autoZoomMode);
            }
            
        } catch (Exception e) {
            // Only the message is logged; the stack trace is dropped.
            Log.e("CameraManager", "Error in bindPreview: " + e.getMessage());
        }
    }

    private void initCameraAnalyser() {
        // The old analyser is dropped, and the analysis callback in bindPreview picks up the new
        // one on its next frame without a rebind.
        cameraAnalyser = new BaCameraAnalyser();
        cameraAnalyser.setPreviewView(mPreviewView);
        
        PCU.abc((Activity) mContext);
    }

    /**
     * 播放蜂鸣器或震动，一般在扫码成功中回调onScanQRCodeSuccess (String result)方法后调用。
     */
    public void playBeepSoundAndVibrate() {
        // BeepManager decides whether to beep, vibrate or both, using the flags copied in
        // setScanConfig.
        beepManager.playBeepSoundAndVibrate();
    }

    /**
     * 初始化缩放手势监听器 ScaleGestureListener
     */
    private void initScaleGesture() {
        // Created once per manager and captured by the listener, so the detector keeps its gesture
        // state across touch events.
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(mContext, mOnScaleGestureListener);
        mPreviewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Tap detection sees every event whether or not zoom is supported, so tap-to-focus
                // works with zoom off.
                handlePreviewViewClickTap(motionEvent);
                PCU.abc((Activity) mContext);
                if (scanConfig != null && scanConfig.isSupportZoom()) {
                    // Tap focus runs first, because handlePreviewViewClickTap is called before
                    // this check. Without zoom the touch stream is still consumed, so the up
                    // event of a tap arrives.
                    return scaleGestureDetector.onTouchEvent(motionEvent);
                }
                // Returning true keeps receiving the rest of the gesture, including the ACTION_UP
                // the tap check needs.
                return true;
            }
        });
    }

    /**
     * 处理预览视图的点击和按压事件
     *
     * @param motionEvent 预览视图的点击和按压事件。
     */
    private void handlePreviewViewClickTap(MotionEvent motionEvent) {
        // Only single-pointer events are examined, so events carrying two fingers never start,
        // cancel or complete a tap.
        if (motionEvent.getPointerCount() == 1) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 手指按下，记录时间和位置坐标
                    isClickTap = true;
                    mDownX = motionEvent.getX();
                    mDownY = motionEvent.getY();
                    mLastHoverTapTime = System.currentTimeMillis();
                    break;
                // Example: down at t=1000 ms and up at 1120 ms gives 1150 > 1120, so focus starts;
                // an up at 1200 ms is a long press and is ignored.
                case MotionEvent.ACTION_UP:
                    // 手指离开屏幕时，判断距离和触摸时间间隔
                    if (isClickTap && mLastHoverTapTime + HOVER_TAP_TIMEOUT > System.currentTimeMillis()) {
                        // 触发手动对焦
                        startFocusAndMetering(motionEvent.getX(), motionEvent.getY());
                    }
                    break;
                // Recomputed on each move from the down point, so a finger that drifts out and
                // back within the slop counts as a tap again. Example: down at (100,100), move to
                // (112,116) gives distance 20, which is not below 20, so the tap is cancelled.
                case MotionEvent.ACTION_MOVE:
                    // 手指在屏幕上移动，判断距离，如果距离过大，取消点击事件
                    isClickTap = distance(mDownX, mDownY, motionEvent.getX(), motionEvent.getY()) < HOVER_TAP_SLOP;
                    break;
            }
        }
    }


    /**
     * 缩放手势监听器
     */
    private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous scale event. Example: current ratio 2.0 and
            // factor 1.1 request 2.2, which zoomTo then clamps.
            float scale = detector.getScaleFactor();
            if (mCamera != null) {
                float ratio = mCamera.getCameraInfo().getZoomState().getValue().getZoomRatio() * scale;
                zoomTo(ratio);
            }
            // Returning true marks the event as consumed, so the detector measures the next factor
            // from this event instead of accumulating.
            return true;
        }
    };


    /**
     * 计算两点之间的距离
     *
     * @param aX 点 a 的 x 坐标
     * @param aY 点 a 的 y 坐标
     * @param bX 点 b 的 x 坐标
     * @param bY 点 b 的 y 坐标
     * @return 两点之间的距离
     */
    private float distance(float aX, float aY, float bX, float bY) {
        float xDiff = aX - bX;
        float yDiff = aY - bY;
        // Plain Euclidean distance in view pixels, compared against HOVER_TAP_SLOP.
        return (float) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    /**
     * 缩放到指定倍数
     *
     * @param ratio 缩放倍数
     */
    public void zoomTo(float ratio) {
        // Does nothing until a camera is bound, so early pinch or zoom calls are dropped.
        if (mCamera != null) {
            ZoomState zoomState = mCamera.getCameraInfo().getZoomState().getValue();
            float maxRatio = zoomState.getMaxZoomRatio();
            float minRatio = zoomState.getMinZoomRatio();
            //把ratio限制在此相机的最小和最大缩放倍数之间。
            float zoom = Math.max(Math.min(ratio, maxRatio), minRatio);
            // Example: with a range of 1.0 to 8.0, a request of 10 sets 8.0 and a request of 0.5
            // sets 1.0.
            mCamera.getCameraControl().setZoomRatio(zoom);
        }
    }


    /**
     * 根据指定的 x 和 y 坐标开始对焦和测光，即根据手指触摸屏幕的位置来对焦和测光
     *
     * @param x 待对焦和测光位置的坐标点x
     * @param y 待对焦和测光位置的坐标点y
     */
    private void startFocusAndMetering(float x, float y) {
        // The point is in view coordinates; PreviewView's factory maps it onto the camera frame,
        // and a builder given only a point uses CameraX's default metering modes.
        if (mCamera != null) {
            // 创建待对焦和测光的测光点
            MeteringPoint point = mPreviewView.getMeteringPointFactory().createPoint(x, y);
            // 开始对焦和测光
            mCamera.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(point).build());
        }
    }
    

    
    /**
     * 获取最佳分辨率
     * @param quality 图像质量设置
     * @return 最佳分辨率
     */
    private Size getOptimalResolution(String quality) {
        // Picks a target capture size from the screen's longer edge in pixels. Unknown or null
        // quality strings and any exception fall through to 1280x720. Example: a 1080x2400 screen
        // has a longer edge of 2400, so HIGH gives 1920x1080 and MEDIUM gives 1280x720.
        try {
            // 获取屏幕尺寸来应用最佳分辨率
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);
            
            // Taking the longer edge makes the choice the same in portrait and landscape.
            int screenWidth = Math.max(screenSize.x, screenSize.y);
            
            // 根据屏幕尺寸和质量设置选择合适的分辨率
            if ("HIGH".equals(quality)) {
                // 高质量：使用屏幕分辨率，但不超过1920x1080
                if (screenWidth >= 1920) {
                    return new Size(1920, 1080);
                } else if (screenWidth >= 1600) {
                    return new Size(1600, 900);
                } else {
                    return new Size(1280, 720);
                }
            } else if ("MEDIUM".equals(quality)) {
                // 中等质量：使用720p或更低
                if (screenWidth >= 1280) {
                    return new Size(1280, 720);
                } else {
                    return new Size(1024, 576);
                }
            } else if ("LOW".equals(quality)) {
                // 低质量：使用480p
                return new Size(640, 480);
            }
            
        } catch (Exception e) {
            Log.e("CameraManager", "Error getting optimal resolution: " + e.getMessage());
        }
        
        // 默认使用720p
        return new Size(1280, 720);
    }
    
    /**
     * 执行自动变焦
     */
    public void performAutoZoom() {
        // Throttled to one attempt per interval, and it only acts when the target differs from
        // currentZoomRatio by more than 0.05.
        if (isAutoZoomEnabled && mCamera != null) {
            // 检查时间间隔
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastAutoZoomTime < AUTO_ZOOM_INTERVAL) {
                return;
            }
            // Stamped before the work, so a failed attempt still uses up its interval.
            lastAutoZoomTime = currentTime;
            
            try {
                float targetZoomRatio = calculateOptimalZoomRatio();
                
                // 平滑缩放，避免突变
                if (Math.abs(targetZoomRatio - currentZoomRatio) > 0.05f) {
                    // getValue() can be null until CameraX has published a zoom state, in which
                    // case nothing is applied this round.
                    ZoomState zoomState = mCamera.getCameraInfo().getZoomState().getValue();
                    if (zoomState != null) {
                        float maxRatio = zoomState.getMaxZoomRatio();
                        float minRatio = zoomState.getMinZoomRatio();
                        
                        // 检查是否支持光学变焦
                        if (maxRatio > 1.0f) {
                            // 支持光学变焦，使用CameraX变焦
                            currentZoomRatio = Math.max(Math.min(targetZoomRatio, maxRatio), minRatio);
                            // Stores the clamped value. Example: with a max of 2.0 and a TONGUE
                            // target of 2.5, current becomes 2.0, each later run sees a gap of
                            // 0.5, and 2.0 is sent again.
                            mCamera.getCameraControl().setZoomRatio(currentZoomRatio);
                            Log.i("CameraManager", "Performing optical zoom: mode=" + autoZoomMode + ", target=" + targetZoomRatio + ", actual=" + currentZoomRatio + ", max=" + maxRatio + ", min=" + minRatio);
                        } else {
                            // 不支持光学变焦，使用数字变焦
                            applyDigitalZoom(targetZoomRatio);
                            
                            // 重置CameraX变焦
                            currentZoomRatio = 1.0f;
                            // Reset to 1.0 after view scaling, so a 2.5 target keeps differing by
                            // 1.5 and the view animation is re-issued every interval.
                            mCamera.getCameraControl().setZoomRatio(currentZoomRatio);
                            
                            // 记录日志
                            Log.i("CameraManager", "Performing digital zoom: mode=" + autoZoomMode + ", target=" + targetZoomRatio + ", digital_scale=" + targetZoomRatio + ", optical=" + currentZoomRatio);
                        }
                    }
                }
                
            } catch (Exception e) {
                Log.e("CameraManager", "Auto zoom error: " + e.getMessage());
            }
        }
    }
    
    /**
     * 计算最佳变焦倍数
     * @return 最佳变焦倍数
     */
    private float calculateOptimalZoomRatio() {
        // 检测设备类型
        boolean isTabletDevice = (scanConfig != null && scanConfig.isTablet());
        
        // 根据模式调整变焦倍数
        if ("TONGUE".equals(autoZoomMode)) {
            // 舌头拍照：始终放大到更大的变焦倍数
            return isTabletDevice ? 2.8f : 2.5f; // 平板：2.8, 非平板：2.5
        }
        
        // TONGUE above is the only mode that yields a ratio other than 1.0 (2.8 on tablets, 2.5
        // otherwise); FACE and every other mode give 1.0 on both device types.
        if ("FACE".equals(autoZoomMode)) {
            // 人脸拍照：基础放大
            return isTabletDevice ? 1.0f : 1.0f; // 平板：1.0, 非平板：1.0
        }
        
        return isTabletDevice ? 1.0f : 1.0f; // 默认1.0倍
    }
    
    /**
     * 设置自动变焦模式
     * @param enabled 是否启用自动变焦
     * @param mode 自动变焦模式
     */
    public void setAutoZoomEnabled(boolean enabled, String mode) {
        this.isAutoZoomEnabled = enabled;
        // A null mode becomes "FACE", which maps to a ratio of 1.0.
        this.autoZoomMode = mode != null ? mode : "FACE";
        
        // Enabling before a camera is bound only stores the flag; bindPreview then starts the
        // timer because isAutoZoomEnabled is set.
        if (enabled && mCamera != null) {
            // 启动自动变焦定时器
            startAutoZoomTimer();
            // 立即执行一次变焦，使模式生效
            forcePerformAutoZoom();
        } else {
            // 停止自动变焦定时器
            stopAutoZoomTimer();
            // 恢复正常变焦
            if (mCamera != null) {
                // Disabling returns the camera to 1.0 and clears any view scaling, so neither zoom
                // path outlives the mode.
                mCamera.getCameraControl().setZoomRatio(1.0f);
                currentZoomRatio = 1.0f;
            }
            // 恢复正常视图大小
            resetDigitalZoom();
        }
    }
    
    /**
     * 强制执行自动变焦（不检查阈值）
     */
    public void forcePerformAutoZoom() {
        // Skips both the throttle and the 0.05 threshold, so a mode change takes effect at once
        // instead of waiting for the next timer run.
        if (isAutoZoomEnabled && mCamera != null) {
            try {
                float targetZoomRatio = calculateOptimalZoomRatio();
                
                // 强制设置目标变焦倍数
                currentZoomRatio = targetZoomRatio;
                ZoomState zoomState = mCamera.getCameraInfo().getZoomState().getValue();
                if (zoomState != null) {
                    float maxRatio = zoomState.getMaxZoomRatio();
                    float minRatio = zoomState.getMinZoomRatio();
                    
                    // 检查是否支持光学变焦
                    if (maxRatio > 1.0f) {
                        // 支持光学变焦，使用CameraX变焦
                        currentZoomRatio = Math.max(Math.min(currentZoomRatio, maxRatio), minRatio);
                        // Example: a target of 2.5 on a camera ranging from 1.0 to 4.0 is applied
                        // unchanged as 2.5.
                        mCamera.getCameraControl().setZoomRatio(currentZoomRatio);
                        Log.i("CameraManager", "Force performing optical zoom: mode=" + autoZoomMode + ", target=" + targetZoomRatio + ", actual=" + currentZoomRatio + ", max=" + maxRatio + ", min=" + minRatio);
                    } else {
                        // 不支持光学变焦，使用数字变焦
                        applyDigitalZoom(targetZoomRatio);
                        
                        // 重置CameraX变焦
                        currentZoomRatio = 1.0f;
                        // The view is scaled by the target while the camera stays at 1.0, matching
                        // the digital branch of performAutoZoom.
                        mCamera.getCameraControl().setZoomRatio(currentZoomRatio);
                        
                        // 记录日志
                        Log.i("CameraManager", "Force performing digital zoom: mode=" + autoZoomMode + ", target=" + targetZoomRatio + ", digital_scale=" + targetZoomRatio + ", optical=" + currentZoomRatio);
                    }
                }
                
                // 更新最后变焦时间
                lastAutoZoomTime = System.currentTimeMillis();
                
            } catch (Exception e) {
                Log.e("CameraManager", "Force auto zoom error: " + e.getMessage());
            }
        }
    }
    
    /**
     * 应用数字变焦
     * @param zoomRatio 变焦倍数
     */
    private void applyDigitalZoom(float zoomRatio) {
        // Scales the view about its pivot over 300 ms; the camera output and saved images are
        // unchanged. getWidth and getHeight ignore scale, so cropToPreview still uses the unscaled
        // size.
        if (mPreviewView != null) {
            // 通过缩放PreviewView的大小来实现数字变焦
            mPreviewView.animate()
                    .scaleX(zoomRatio)
                    .scaleY(zoomRatio)
                    .setDuration(300)
                    .start();
                    
            Log.i("CameraManager", "Applied digital zoom: scale=" + zoomRatio);
        }
    }
    
    /**
     * 重置数字变焦
     */
    private void resetDigitalZoom() {
        if (mPreviewView != null) {
            // Animates back to a scale of 1.0 over the same 300 ms used to apply digital zoom.
            mPreviewView.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(300)
                    .start();
                    
            Log.i("CameraManager", "Reset digital zoom to 1.0");
        }
    }
    
    /**
     * 启动自动变焦定时器
     */
    private void startAutoZoomTimer() {
        // Cancelling first guarantees at most one pending run, whatever the number of calls.
        if (autoZoomHandler != null && autoZoomRunnable != null) {
            // 先停止之前的定时器
            stopAutoZoomTimer();
            // 启动新的定时器
            autoZoomHandler.postDelayed(autoZoomRunnable, AUTO_ZOOM_INTERVAL);
        }
    }
    
    /**
     * 停止自动变焦定时器
     */
    private void stopAutoZoomTimer() {
        if (autoZoomHandler != null && autoZoomRunnable != null) {
            // Removes only a pending post; a run already executing can still re-post itself if
            // auto zoom is still enabled.
            autoZoomHandler.removeCallbacks(autoZoomRunnable);
        }
    }
    
    /**
     * 开启手电筒
     */
    public void openLight() {
        if (mCamera != null) {
            // Ignored silently when no camera is bound.
            mCamera.getCameraControl().enableTorch(true);
        }
    }

    /**
     * 关闭手电筒
     */
    public void closeLight() {
        if (mCamera != null) {
            mCamera.getCameraControl().enableTorch(false);
        }
    }

    /**
     * 停止相机服务。
     */
    public void stopCamera() {
        // Unbinds every use case from the provider; before startCamera the future is null and
        // nothing happens, and any exception is swallowed.
        try {
            if (cameraProviderFuture != null) {
                cameraProviderFuture.get().unbindAll();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 清除以便GC
     */
    public void release() {
        // After this, mPreviewView is null, so a later bindPreview throws and is logged, and
        // cropToPreview returns its input uncropped.
        try {
            // 停止自动变焦定时器
            stopAutoZoomTimer();
            mPreviewView = null;
            mLifecycleOwner = null;
            stopCamera();
        } catch (Exception e) {
        }
    }

    /**
     * 保存预览图片
     *
     * @param path   保存路径
     * @param isFull true=全尺寸，false=裁剪到和预览一样大小
     * @return 是否保存成功
     */
    public boolean takePhoto(String path, boolean isFull) {
        // Defaults to the preview size with a zoom of 0, which cropToPreview ignores.
        return takePhoto(path, isFull, true, 0);
    }

    /**
     * 保存预览图片<br/>
     * 1、全尺寸和裁剪到预览都支持<br/>
     * 2、isPreviewSize参数才生效，zoom才生效
     *
     * @param path          保存路径
     * @param isFull        true=全尺寸，false=裁剪到和预览一样大小
     * @param isPreviewSize 是否和预览尺寸一样,默认true,和预览一样
     * @param zoom          放大倍数，isPreviewSize为false时有效，比如传0.9是缩小成预览的0.9倍
     * @return 是否保存成功
     */
    public boolean takePhoto(String path, boolean isFull, boolean isPreviewSize, float zoom) {
        // An empty or null path falls back to temp.jpg in the app's external files directory,
        // overwriting any earlier default capture.
        if (TextUtils.isEmpty(path)) {
            path = mContext.getExternalFilesDir("") + "/temp.jpg";
        }
        // cameraAnalyser exists only after setScanConfig has run.
        return cameraAnalyser.takePhoto(path, isFull, isPreviewSize, zoom);
    }
    
    /**
     * 设置旋转角度
     *
     * @param rotation 旋转角度
     */
    public void setTargetRotation(int rotation) {
        // Works only after the first bindPreview; earlier calls just log an error.
        if (imageCapture != null) {
            imageCapture.setTargetRotation(rotation);
        } else {
            Log.e("CameraManager", "ImageCapture is not initialized");
        }
    }

    /**
     * 保存图片
     * 回调结果是获取的图片大小是输出的分辨率
     *
     * @param path 保存路径，如果为空默认保存在 getExternalFilesDir 目录
     */
    public void takePicture(String path, ImageCapture.OnImageSavedCallback imageSavedCallback) {
        // A null ratio leaves any crop ratio set by an earlier call on the ImageCapture.
        takePicture(path, null, imageSavedCallback);
    }

    /**
     * 保存图片
     * 回调结果是获取的图片大小是输出的分辨率
     *
     * @param path         保存路径，如果为空默认保存在 getExternalFilesDir 目录
     * @param imageSavedCallback 结果回调
     */
    public void takePicture(String path, Rational rational, ImageCapture.OnImageSavedCallback imageSavedCallback) {
        // Before the first bind, the error reaches the callback at once on the caller's thread,
        // not through the main executor.
        if (imageCapture == null) {
            imageSavedCallback.onError(new ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA, "Camera is not bound", null));
            return;
        }
        if (rational != null) {
            // The crop ratio stays set on this ImageCapture for later captures until a rebind
            // builds a new one.
            imageCapture.setCropAspectRatio(rational);
        }
        // Below this SDK level nothing is captured and the callback is never invoked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (TextUtils.isEmpty(path)) {
                path = mContext.getExternalFilesDir("") + "/temp.jpg";
            }
            File file = new File(path);
            ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
            // Results are delivered on the main thread; the saved image is at the capture
            // resolution, not the preview size.
            imageCapture.takePicture(outputFileOptions, ContextCompat.getMainExecutor(mContext), imageSavedCallback);
        }
    }

    /**
     * 缩放成和预览一样大小上面的文件上
     *
     * @param path          保存的路径
     * @param isPreviewSize 是否保存预览一样大小，true=和预览大小一样，false=预览裁剪的大小（预览又缩放的）
     * @return 是否保存成功
     */
    public boolean cropToPreview(String path, boolean isPreviewSize) {
        // Zoom 0 is ignored, so with isPreviewSize false the image is only cropped.
        return cropToPreview(path, isPreviewSize, 0);
    }

    /**
     * 缩放成和预览一样大小上面的文件上,isPreviewSize为false时，zoom（放大或缩小）才生效
     *
     * @param path          保存的路径
     * @param isPreviewSize 是否保存预览一样大小，true=和预览大小一样，false=预览裁剪的大小（预览又缩放的）
     * @param zoom          放大倍数，isPreviewSize为false时有效，比如传0.9是缩小成预览的0.9倍
     * @return 是否保存成功
     */
    public boolean cropToPreview(String path, boolean isPreviewSize, float zoom) {
        try {
            // A file that cannot be decoded gives null, which makes the crop throw while a preview
            // view is set, and the catch returns false.
            Bitmap sourceBitmap = BitmapFactory.decodeFile(path);
            Bitmap croppedBitmap = cropToPreview(sourceBitmap, isPreviewSize, zoom);
            // 把裁剪后的图片保存至最开始的路径
            File fileImg = new File(path);
            // Overwrites the source file with the cropped result.
            BitmapUtil.saveBitmap(croppedBitmap, fileImg);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取和预览一样的大小，自动裁剪
     *
     * @param bitmap        原图
     * @param isPreviewSize 是否保护预览一样大小，true=和预览大小一样，false=预览裁剪的大小（预览又缩放的）
     * @param zoom          放大倍数，isPreviewSize为false时有效，比如传0.9是缩小成预览的0.9倍
     */
    public Bitmap cropToPreview(Bitmap bitmap, boolean isPreviewSize, float zoom) {
        // Without a view, as after release, the bitmap is returned unchanged.
        if (mPreviewView != null) {
            int height = mPreviewView.getHeight();
            int width = mPreviewView.getWidth();
            //裁剪图片
            if ((float) bitmap.getHeight() / bitmap.getWidth() > (float) mPreviewView.getHeight() / mPreviewView.getWidth()) {
                // 原始图片高度超出预览view的高度，原始的宽度和预览view的宽的一样
                int newHeight = bitmap.getWidth() * height / width;
                // Trims the height to the view's aspect. Example: a 1080x2400 bitmap in a
                // 1080x1920 view gives newHeight 1080*1920/1080 = 1920.
                bitmap = cropBitmap(bitmap, bitmap.getWidth(), newHeight);
            } else if ((float) bitmap.getHeight() / bitmap.getWidth() < (float) mPreviewView.getHeight() / mPreviewView.getWidth()) {
                // 原始图片宽度超出预览view的宽度，原始的高度和预览view的高的一样
                int newWidth = bitmap.getHeight() * width / height;
                // Trims the width instead. Example: a 3000x4000 bitmap in a 1080x1920 view gives
                // newWidth 4000*1080/1920 = 2250. Equal aspects match neither branch and skip
                // cropping.
                bitmap = cropBitmap(bitmap, newWidth, bitmap.getHeight());
            }
            // 缩放成预览view一样的大小（裁剪后的）
            if (isPreviewSize) {
                // Resized to exactly the view's layout size, for example 2250x4000 down to
                // 1080x1920.
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            } else {
                if (zoom > 0) {
                    // Example: a 2250x4000 crop with zoom 0.5 becomes 1125x2000; a zoom of 0 or
                    // less keeps the cropped size.
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * zoom), (int) (bitmap.getHeight() * zoom), true);
                }
            }
        }
        return bitmap;
    }

    /**
     * 裁剪bitmap
     *
     * @param bitmap     原图
     * @param cropWidth  裁剪宽
     * @param cropHeight 裁剪高
     * @return 剪切后的图片
     */
    private Bitmap cropBitmap(Bitmap bitmap, int cropWidth, int cropHeight) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Centres the crop. Example: cropping 3000x4000 to 2250x4000 starts at x (3000-2250)/2 =
        // 375, y 0.
        return Bitmap.createBitmap(bitmap, (w - cropWidth) / 2, (h - cropHeight) / 2, cropWidth, cropHeight, null, false);
    }
}
