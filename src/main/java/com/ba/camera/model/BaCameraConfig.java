/*
 * Read-only set of camera-screen options, built only through the nested Builder. These cover
 * facing, zoom, status bar styling, capture quality and auto zoom. Each Builder setter stores one
 * value and returns the Builder so calls chain, and builder() copies every stored value into a new
 * config through the private constructor. The outer class exposes getters only and implements
 * Serializable with a fixed version id.
 */
package com.ba.camera.model;

import java.io.Serializable;

/**
 * desc   : 相机 Config 配置
 */
public class BaCameraConfig implements Serializable {

    /**
     * Fixed so serialized configs stay readable after compatible class changes. Changing it makes
     * previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -5260676142223049891L;
    // 文件大小
    private int targetSize = 0;
    // 是否显示右上角·关闭按钮（控制用户退出）
    private boolean isShowCloseBtn = true;
    // 设置默认相机（前置，后置）
    private boolean isFacingFront = true;
    // 是否显示吐司，默认false
    private boolean isShowToast = false;
    // 状态栏颜色
    private String statusBarColor = "#00000000";
    // 状态栏深色模式
    private boolean statusBarDarkMode = false;

    //是否启动声音
    private boolean showBeep = false;
    //是否启动震动
    private boolean showVibrate;
    //是否显示灯光控制
    private boolean showLightController = true;

    //全屏扫描
    private boolean isFullScreenScan = true;

    // 开启双指手动缩放
    private boolean isSupportZoom = true;

    // 拍照质量
    private String captureQuality = "HIGH";

    // 自动缩放
    private boolean autoZoomEnabled = false;
    /**
     * Free-text mode name that nothing checks against the two names noted. A built config takes
     * the Builder's FACE default instead of this value.
     */
    private String autoZoomMode = "TONGUE"; // FACE, TONGUE

    // 平板模式
    private boolean isTablet = false;

    /**
     * Private, so outside code cannot create a config except through Builder.
     */
    private BaCameraConfig() {
    }

    /**
     * Copies every option from the builder. A field missed here silently keeps its initializer
     * value instead of the Builder's.
     */
    private BaCameraConfig(Builder builder) {
        this.targetSize = builder.targetSize;
        this.isShowCloseBtn = builder.isShowCloseBtn;
        this.isFacingFront = builder.isFacingFront;
        this.isShowToast = builder.isShowToast;

        this.showBeep = builder.showBeep;
        this.showVibrate = builder.showVibrate;
        this.showLightController = builder.showLightController;

        this.isFullScreenScan = builder.isFullScreenScan;

        this.isSupportZoom = builder.isSupportZoom;

        this.statusBarColor = builder.statusBarColor;
        this.statusBarDarkMode = builder.statusBarDarkMode;

        this.captureQuality = builder.captureQuality;
        this.autoZoomEnabled = builder.autoZoomEnabled;
        this.autoZoomMode = builder.autoZoomMode;
        this.isTablet = builder.isTablet;
    }

    public String getStatusBarColor() {
        return statusBarColor;
    }

    public boolean isStatusBarDarkMode() {
        return statusBarDarkMode;
    }

    public boolean isShowToast() {
        return isShowToast;
    }

    public int getTargetSize() {
        return targetSize;
    }

    public boolean isShowCloseBtn() {
        return isShowCloseBtn;
    }

    public boolean isFacingFront() {
        return isFacingFront;
    }

    public boolean isShowBeep() {
        return showBeep;
    }

    public boolean isShowVibrate() {
        return showVibrate;
    }

    public boolean isShowLightController() {
        return showLightController;
    }

    public boolean isFullScreenScan() {
        return isFullScreenScan;
    }

    public boolean isSupportZoom() {
        return isSupportZoom;
    }

    /**
     * Free-form string, stored as the Builder received it, with HIGH as the Builder default.
     */
    public String getCaptureQuality() { return captureQuality; }

    public boolean isAutoZoomEnabled() { return autoZoomEnabled; }

    public String getAutoZoomMode() { return autoZoomMode; }

    public boolean isTablet() { return isTablet; }

    /**
     * Mutable collector of options. One Builder can call builder() repeatedly, and each call
     * snapshots its current values into a separate config.
     */
    public static class Builder{
        private int targetSize = 0;
        private boolean isShowCloseBtn = true;
        private boolean isFacingFront = true;
        private boolean isShowToast = false;
        private boolean showBeep = false;
        /**
         * Vibration defaults to on here, while the outer field initializer leaves it off; built
         * configs carry this value.
         */
        private boolean showVibrate = true;
        private boolean showLightController = true;
        private boolean isFullScreenScan = true;
        private boolean isSupportZoom = true;

        /**
         * Default color string is passed on unparsed.
         */
        private String statusBarColor = "#00000000";
        private boolean statusBarDarkMode = false;

        private String captureQuality = "HIGH";
        private boolean autoZoomEnabled = false;
        /**
         * Built configs default to this mode, not the outer initializer's.
         */
        private String autoZoomMode = "FACE";
        private boolean isTablet = false;

        /**
         * Returns a new config from the current values. Setter calls made afterwards do not change
         * configs already built.
         */
        public BaCameraConfig builder() {
            return new BaCameraConfig(this);
        }
        /**
         * Sets both status bar options in one call. A caller wanting to change only one must pass
         * the default for the other (#00000000 or false).
         */
        public Builder setStatusBarConfigs(String statusBarColor, boolean statusBarDarkMode){
            this.statusBarColor = statusBarColor;
            this.statusBarDarkMode = statusBarDarkMode;
            return this;
        }
        //设置是否显示吐司
        public Builder isShowToast(boolean isShowToast) {
            this.isShowToast = isShowToast;
            return this;
        }
        /**
         * Stored as given with no range check, so zero or negative values pass through.
         */
        public Builder setTargetSize(int targetSize) {
            this.targetSize = targetSize;
            return this;
        }
        public Builder isShowCloseBtn(boolean isShowCloseBtn) {
            this.isShowCloseBtn = isShowCloseBtn;
            return this;
        }
        public Builder isFacingFront(boolean isFacingFront) {
            this.isFacingFront = isFacingFront;
            return this;
        }
        public Builder isShowBeep(boolean showBeep) {
            this.showBeep = showBeep;
            return this;
        }
        public Builder isShowVibrate(boolean showVibrate) {
            this.showVibrate = showVibrate;
            return this;
        }
        public Builder isShowLightController(boolean showLightController) {
            this.showLightController = showLightController;
            return this;
        }
        public Builder setFullScreenScan(boolean isFullScreenScan) {
            this.isFullScreenScan = isFullScreenScan;
            return this;
        }
        public Builder setSupportZoom(boolean isSupportZoom) {
            this.isSupportZoom = isSupportZoom;
            return this;
        }

        public Builder setCaptureQuality(String captureQuality) {
            this.captureQuality = captureQuality;
            return this;
        }

        public Builder setAutoZoomEnabled(boolean autoZoomEnabled) {
            this.autoZoomEnabled = autoZoomEnabled;
            return this;
        }

        /**
         * Accepts any string, with no check against known modes.
         */
        public Builder setAutoZoomMode(String autoZoomMode) {
            this.autoZoomMode = autoZoomMode;
            return this;
        }

        public Builder setTablet(boolean isTablet) {
            this.isTablet = isTablet;
            return this;
        }
    }

}
