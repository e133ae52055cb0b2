/*
 * A uni-app native component that shows a CameraX PreviewView and forwards JS calls for capture,
 * camera facing, capture quality and auto zoom to CameraManager. The "load" property builds a
 * BaCameraConfig, gives it to CameraManager, then asks for camera permission and starts the
 * preview once it is granted. Each setter rebuilds the whole config from the current one with one
 * setting changed and pushes it to CameraManager again. A capture saves a JPEG, then rotates and
 * recompresses it in place, optionally sends it through a crop screen, and returns the path to the
 * takePicture callback. Permission failures go to the listener callback instead.
 */
package com.ba.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.view.PreviewView;

import com.alibaba.fastjson.JSONObject;
import com.ba.camera.model.BaCameraConfig;
import com.theartofdev.edmodo.cropper.CropImage;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraView extends UniComponent<PreviewView> {

    private PreviewView mPreviewView;
    private Context mContext;
    /**
     * Current settings, shared with CameraManager. It is set once in onLoad and then replaced as a
     * whole by each setter, never changed field by field.
     */
    private BaCameraConfig mScanConfig;
    /**
     * Tags the permission request so onRequestPermissionsResult can tell it apart from other
     * requests passing through this component.
     */
    private final static int REQUEST_CODE_PERMISSION_CAMERA = 10011;

    private CameraManager cameraManager;


    /**
     * Receives component-level events such as the permission-denied error. It is kept alive so it
     * can fire more than once.
     */
    UniJSCallback mListenerCallback;
    /**
     * Holds the callback of the latest takePicture call. It is replaced even when that call is
     * ignored because a capture is running, so the running capture reports to the newer callback.
     */
    UniJSCallback mTakePictureCallback;
    /**
     * These capture options are fields, not per-call values. A takePicture call that omits a key
     * keeps whatever the previous call set.
     */
    boolean isCrop = false;//是否需要裁切图片
    /**
     * With both defaults positive, the capture aspect ratio is 806:1240 unless a caller sets one
     * side to zero or less.
     */
    int scaleW = 806;//宽
    int scaleH = 1240;//高
    @UniJSMethod
    public void setListener(UniJSCallback callback) {
        mListenerCallback = callback;
    }

    @UniJSMethod
    public void takePicture(UniJSCallback callback, JSONObject jsonObject) {
        // Stored before the capture starts because the result arrives later, in onImageSaved,
        // onError or onActivityResult.
        mTakePictureCallback = callback;
        try{
            String path = "";
            if(jsonObject != null){
                if(jsonObject.containsKey("path")){
                    path = jsonObject.getString("path");
                }
                if (jsonObject.containsKey("isCrop")){
                    isCrop = jsonObject.getBooleanValue("isCrop");
                }
                if (jsonObject.containsKey("scaleW")){
                    scaleW = jsonObject.getInteger("scaleW");
                }
                if (jsonObject.containsKey("scaleH")){
                    scaleH = jsonObject.getInteger("scaleH");
                }
            }
            onTakePicture(path);
        }catch (Exception e){
            // Any parsing or start-up exception is reported to this call's callback with ok false.
            onResult(callback,false,"error");
        }
    }
    
    /**
     * 切换摄像头
     * @param callback
     * @param jsonObject
     */
    @UniJSMethod
    public void switchCamera(UniJSCallback callback, JSONObject jsonObject) {
        try{
            // Fails with a NullPointerException, reported as "error", if the load property has not
            // run yet, since cameraManager is created there.
            cameraManager.switchCamera();
            onResult(callback, true, "success");
        }catch (Exception e){
            onResult(callback, false, "error");
        }
    }

    /**
     * 设置摄像头朝向
     * @param callback
     * @param jsonObject
     */
    @UniJSMethod
    public void setCameraFacing(UniJSCallback callback, JSONObject jsonObject) {
        try{
            if(jsonObject != null && jsonObject.containsKey("useFrontCamera")){
                boolean useFrontCamera = jsonObject.getBooleanValue("useFrontCamera");
                cameraManager.setCameraFacing(useFrontCamera);
                
                // 更新本地配置
                BaCameraConfig.Builder builder = new BaCameraConfig.Builder()
                        .isFacingFront(useFrontCamera)
                        .setSupportZoom(mScanConfig != null ? mScanConfig.isSupportZoom() : true)
                        .setCaptureQuality(mScanConfig != null ? mScanConfig.getCaptureQuality() : "HIGH")
                        .setTablet(mScanConfig != null ? mScanConfig.isTablet() : false)
                        .isShowToast(mScanConfig != null ? mScanConfig.isShowToast() : true)
                        .isShowVibrate(mScanConfig != null ? mScanConfig.isShowVibrate() : false)
                        .isShowBeep(mScanConfig != null ? mScanConfig.isShowBeep() : false);
                
                // 如果现有配置包含自动变焦相关设置，也需要保留
                if (mScanConfig != null) {
                    // Copied only from an existing config. With no prior config, the builder's own
                    // defaults apply to the auto-zoom settings.
                    builder.setAutoZoomEnabled(mScanConfig.isAutoZoomEnabled())
                           .setAutoZoomMode(mScanConfig.getAutoZoomMode());
                }
                
                mScanConfig = builder.builder();
                cameraManager.setScanConfig(mScanConfig);
                
                onResult(callback, true, "success");
            }else{
                onResult(callback, false, "Missing useFrontCamera parameter");
            }
        }catch (Exception e){
            onResult(callback, false, "error: " + e.getMessage());
        }
    }

    /**
     * 设置拍摄图片质量
     * @param callback
     * @param jsonObject
     */
    @UniJSMethod
    public void setCaptureQuality(UniJSCallback callback, JSONObject jsonObject) {
        try{
            if(jsonObject != null && jsonObject.containsKey("quality")){
                String quality = jsonObject.getString("quality");
                
                // 验证质量参数
                if (!"HIGH".equals(quality) && !"MEDIUM".equals(quality) && !"LOW".equals(quality)) {
                    onResult(callback, false, "Invalid quality parameter. Use HIGH, MEDIUM, or LOW");
                    return;
                }
                
                // 更新拍摄质量配置
                BaCameraConfig.Builder builder = new BaCameraConfig.Builder()
                        .setCaptureQuality(quality)
                        .isFacingFront(mScanConfig != null ? mScanConfig.isFacingFront() : true)
                        .setSupportZoom(mScanConfig != null ? mScanConfig.isSupportZoom() : true)
                        .setAutoZoomEnabled(mScanConfig != null ? mScanConfig.isAutoZoomEnabled() : false)
                        .setAutoZoomMode(mScanConfig != null ? mScanConfig.getAutoZoomMode() : "FACE")
                        .setTablet(mScanConfig != null ? mScanConfig.isTablet() : false)
                        .isShowToast(mScanConfig != null ? mScanConfig.isShowToast() : true)
                        .isShowVibrate(mScanConfig != null ? mScanConfig.isShowVibrate() : false)
                        .isShowBeep(mScanConfig != null ? mScanConfig.isShowBeep() : false);
                
                mScanConfig = builder.builder();
                cameraManager.setScanConfig(mScanConfig);
                
                // 重新配置相机以应用新的质量设置
                cameraManager.stopCamera();
                cameraManager.startCamera();
                
                onResult(callback, true, "success");
            }else{
                onResult(callback, false, "Missing quality parameter");
            }
        }catch (Exception e){
            onResult(callback, false, "error: " + e.getMessage());
        }
    }

    /**
     * 设置自动变焦
     * @param callback
     * @param jsonObject
     */
    @UniJSMethod
    public void setAutoZoom(UniJSCallback callback, JSONObject jsonObject) {
        try{
            if(jsonObject != null){
                // A missing "enabled" key reads as false, so a call with only "mode" turns auto
                // zoom off.
                boolean enabled = jsonObject.getBooleanValue("enabled");
                String mode = jsonObject.getString("mode");
                
                // 验证模式参数
                if (mode == null || (!mode.equals("FACE") && !mode.equals("TONGUE"))) {
                    // Any value other than FACE or TONGUE, including a missing one, falls back to
                    // FACE. For example, "face" in lower case becomes FACE.
                    mode = "FACE"; // 默认值
                }
                
                // 重建配置
                BaCameraConfig.Builder builder = new BaCameraConfig.Builder()
                        .setAutoZoomEnabled(enabled)
                        .setAutoZoomMode(mode)
                        .isFacingFront(mScanConfig != null ? mScanConfig.isFacingFront() : true)
                        .setSupportZoom(mScanConfig != null ? mScanConfig.isSupportZoom() : true)
                        .setCaptureQuality(mScanConfig != null ? mScanConfig.getCaptureQuality() : "HIGH")
                        .setTablet(mScanConfig != null ? mScanConfig.isTablet() : false)
                        .isShowToast(mScanConfig != null ? mScanConfig.isShowToast() : true)
                        .isShowVibrate(mScanConfig != null ? mScanConfig.isShowVibrate() : false)
                        .isShowBeep(mScanConfig != null ? mScanConfig.isShowBeep() : false);
                
                mScanConfig = builder.builder();
                
                // The config is pushed first and the live auto-zoom state second, so CameraManager
                // holds both the stored mode and the active mode.
                cameraManager.setScanConfig(mScanConfig);
                cameraManager.setAutoZoomEnabled(enabled, mode);
                
                // 如果启用了自动变焦，立即尝试执行一次
                if (enabled) {
                    cameraManager.performAutoZoom();
                }
                
                onResult(callback, true, "success");
            }else{
                onResult(callback, false, "Missing parameters");
            }
        }catch (Exception e){
            onResult(callback, false, "error: " + e.getMessage());
        }
    }

    /**
     * 手动触发自动变焦
     * @param callback
     */
    @UniJSMethod
    public void performAutoZoom(UniJSCallback callback) {
        try{
            // 使用强制执行方法
            cameraManager.forcePerformAutoZoom();
            onResult(callback, true, "success");
        }catch (Exception e){
            onResult(callback, false, "error: " + e.getMessage());
        }
    }

    /**
     * 强制执行自动变焦
     * @param callback
     */
    @UniJSMethod
    public void forceAutoZoom(UniJSCallback callback) {
        try{
            cameraManager.forcePerformAutoZoom();
            onResult(callback, true, "force zoom success");
        }catch (Exception e){
            onResult(callback, false, "force zoom error: " + e.getMessage());
        }
    }

    public CameraView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected PreviewView initComponentHostView(@NonNull Context context) {
        mContext = context;
        // The view is created here but bound to the camera only when the load property runs
        // initCamera.
        mPreviewView = new PreviewView(context);
        return mPreviewView;
    }

    @UniComponentProp(name = "load")
    public void onLoad(JSONObject params){
        BaCameraConfig.Builder builder = new BaCameraConfig.Builder();
        if(params !=null){
            if(params.containsKey("isToast")){
                boolean isToast = params.getBoolean("isToast");
                builder.isShowToast(isToast);
            }
            if(params.containsKey("isShowVibrate")){
                boolean isShowVibrate = params.getBoolean("isShowVibrate");
                builder.isShowVibrate(isShowVibrate);
            }
            if(params.containsKey("isShowBeep")){
                boolean isShowBeep = params.getBoolean("isShowBeep");
                builder.isShowBeep(isShowBeep);
            }
            if(params.containsKey("zoom")){
                boolean isZoom = params.getBoolean("zoom");
                builder.setSupportZoom(isZoom);
            }
            // 处理质量参数
            if(params.containsKey("captureQuality")){
                String quality = params.getString("captureQuality");
                builder.setCaptureQuality(quality);
            }
            if(params.containsKey("autoZoomEnabled")){
                boolean autoZoomEnabled = params.getBoolean("autoZoomEnabled");
                builder.setAutoZoomEnabled(autoZoomEnabled);
            }
            if(params.containsKey("autoZoomMode")){
                String autoZoomMode = params.getString("autoZoomMode");
                builder.setAutoZoomMode(autoZoomMode);
            }    
            if(params.containsKey("isTablet")){
                boolean isTablet = params.getBoolean("isTablet");
                builder.setTablet(isTablet);
            }    
        }

        // 已有配置时不重复创建
        if (mScanConfig == null) {
            mScanConfig = builder.builder();
        }
        // The order is required: initCamera creates cameraManager, and initPermission may call
        // startCamera on it at once.
        initCamera();
        initPermission();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }
    
    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityDestroy() {
        // 释放相机
        cameraManager.release();
        super.onActivityDestroy();
    }

    private void initPermission() {
        // Before API 23 the manifest grant is enough. From API 23 a missing grant starts an async
        // request, and the preview starts later in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ((Activity)mContext).requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA);
            } else {
                // 已经有权限，开启相机
                startCamera();
            }
        } else {
            // 低版本无需动态申请权限，开启相机
            startCamera();
        }
    }

    private void initCamera() {
        cameraManager = CameraManager.getInstance(mContext,mPreviewView);
        // 设置配置到CameraManager
        cameraManager.setScanConfig(mScanConfig);
    }

    private void startCamera()
    {
        // The camera starts before auto zoom is switched on, so a configured auto zoom applies to
        // a running camera.
        cameraManager.startCamera();
        // 初始化自动变焦状态
        if (mScanConfig != null && mScanConfig.isAutoZoomEnabled()) {
            cameraManager.setAutoZoomEnabled(true, mScanConfig.getAutoZoomMode());
        }
    }

    /**
     * Guards against overlapping captures. It is read and written from this component's callbacks
     * only.
     */
    boolean takePicIng = false;
    private void onTakePicture(String path) {
        // Ignores a second capture while one is in flight. The flag is cleared in both
        // onImageSaved and onError; a capture with no bound camera also ends in onError.
        if(takePicIng) return;
        takePicIng = true;
        if(TextUtils.isEmpty(path)){
            // The default file goes in the app-specific external files directory with a
            // millisecond timestamp, for example temp_1700000000000.jpg.
            path = mContext.getExternalFilesDir("")+"/temp_"+System.currentTimeMillis()+".jpg";
        }

        // The preview's measured size is only a fallback. It applies when scaleW or scaleH is zero
        // or negative, for example 0 and 1240 gives the preview's own ratio.
        Rational rational = new Rational(mPreviewView.getMeasuredWidth(), mPreviewView.getMeasuredHeight()); // 宽高比
        if(scaleW > 0 && scaleH > 0){
            rational = new Rational(scaleW, scaleH);
        }
        // Captured by the anonymous callback, which needs an effectively final copy of path.
        String finalPath = path;
        cameraManager.takePicture(path,rational,new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                // Cleared first so a new capture may start while this image is still being
                // processed.
                takePicIng = false;
                // 拍照成功，播放音效和震动
                cameraManager.playBeepSoundAndVibrate();
                // Rewrites the saved file in place at JPEG quality 20 and uprights it, so the crop
                // screen and the caller both get the rotated, smaller file.
                compressImage(finalPath, 20);
                if(isCrop){
                    File file = new File(finalPath);//原图路径，设置输出到原图文件，而不另存储，最终压缩会保存到该文件
                    Uri sourceUri = Uri.fromFile(file);
                    // The crop output uses the same path as its source, so the cropped image
                    // overwrites the captured one.
                    Uri destinationUri = Uri.fromFile(new File(finalPath));//输出路径，同原图
                    CropImage.activity(sourceUri)//源文件路径
                        .setAutoZoomEnabled(false) // 禁用自动缩放
                        .setCropMenuCropButtonTitle("确定")
                        .setAllowRotation(false) //旋转按钮
                        .setFixAspectRatio(false) //不固定裁切比例
                        .setAllowFlipping(false) //翻转按钮
                        .setOutputCompressQuality(10) //压缩质量
                        .setOutputUri(destinationUri) //输出图片路径
                        .start((Activity)mContext);
                }else{
                    finishSuccess(finalPath);
                }
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                takePicIng = false;
                // This is the only path that ends a failed capture. The message comes from
                // CameraX.
                onResult(mTakePictureCallback,false,exception.getMessage());
            }
        });
    }

    /**
     * Only the crop request is handled here. On RESULT_OK the reported path is the cropped file.
     * On the error code the takePicture callback gets ok false with the error's message; when the
     * user cancels, no callback is invoked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
            // Read for both the success and the error code. A cancelled crop ignores it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                finishSuccess(resultUri.getPath());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                onResult(mTakePictureCallback, false, result.getError().getMessage());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_CAMERA:
                // Request for camera permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Camera permission has been granted, preview can be displayed
                    startCamera();
                } else {
                    Toast.makeText(mContext, "初始化相机失败,相机权限被拒绝", Toast.LENGTH_SHORT).show();
                    // The denial goes to the listener callback, not to the takePicture callback,
                    // because no capture is pending at start-up.
                    finishFailed("初始化相机失败,相机权限被拒绝");
                }
                break;
        }
        // Called for every request code, so requests not made here still reach the default
        // handling.
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    /**
     * Sends {action: "error", msg} to the listener. Nothing is sent if no listener is registered.
     */
    private void finishFailed(String msg) {
        if(mListenerCallback != null) {
            JSONObject ret = new JSONObject();
            ret.put("action","error");
            ret.put("msg",msg);
            mListenerCallback.invokeAndKeepAlive(ret);
        }
    }

    private void finishSuccess(String path)
    {
        // The toast shows the file path only when the config allows it and the path is non-empty.
        if(mScanConfig.isShowToast() && !TextUtils.isEmpty(path)){
            Toast.makeText(mContext, path, Toast.LENGTH_SHORT).show();
        }
        if (mTakePictureCallback != null) {
            JSONObject data = new JSONObject();
            data.put("path",path);
            // The success result has the shape {ok: true, msg: "success", data: {path}}.
            onResult(mTakePictureCallback,true,"success",data);
        }
    }
    private void onResult(UniJSCallback callback,boolean isSuccess, String msg) {
        onResult(callback,isSuccess,msg,null);
    }

    private void onResult(UniJSCallback callback,boolean isSuccess, String msg,JSONObject data) {
        // A missing callback makes every result a silent no-op.
        if (callback == null) return;
        JSONObject object = new JSONObject();
        object.put("ok", isSuccess);
        object.put("msg", msg);
        if(data != null){
            object.put("data", data);
        }
        // invokeAndKeepAlive lets the same JS callback receive later results, for example several
        // captures in a row.
        callback.invokeAndKeepAlive(object);
    }

    /**
     * Decodes the whole file at full size, bakes the EXIF rotation into the pixels and writes it
     * back as JPEG over the same path.
     */
    private void compressImage(String imagePath, int quality) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // Files without an orientation tag read as ORIENTATION_NORMAL and are only
            // recompressed.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;

            Bitmap rotatedBitmap = BitmapFactory.decodeFile(imagePath, options);

            // 根据EXIF方向信息旋转原始图片
            if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                int rotationAngle = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationAngle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationAngle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationAngle = 270;
                        break;
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);

                // The matrix swaps width and height at 90 and 270 degrees. For example, a
                // 4000x3000 decode becomes 3000x4000.
                rotatedBitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, rotatedBitmap.getWidth(), rotatedBitmap.getHeight(), matrix, true);
            }

            FileOutputStream outputStream = new FileOutputStream(imagePath);
            // The JPEG is written over the original file, so the captured bytes are replaced. For
            // example, quality 20 comes from onImageSaved.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

            // Recycle the bitmap
            rotatedBitmap.recycle();
        } catch (IOException e) {
            // On failure the error is only logged. The capture flow carries on with the file in
            // whatever state the write left it.
            Log.e("CameraView", "Image compression failed: " + e.getMessage());
        }
    }
    
}
