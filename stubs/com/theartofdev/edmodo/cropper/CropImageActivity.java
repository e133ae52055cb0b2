// Replaces the Android-Image-Cropper library (not served here) with a small working cropper:
// only the members CameraView calls.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the image; a drag across it marks the crop rectangle (the whole image while untouched).
 * The one menu item writes the marked part as a JPEG to the output Uri; back cancels.
 */
public class CropImageActivity extends Activity {

    static final int CROP_ITEM_ID = Menu.FIRST;

    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        try (InputStream in = getContentResolver().openInputStream(source)) {
            // Decodes the pixels as stored and ignores the image's EXIF orientation, so a photo
            // whose pixels lie in sensor orientation is shown and cropped turned; the library's
            // cropper instead turns the loaded image upright by its EXIF orientation.
            bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("Not an image: " + source);
            }
        } catch (Exception e) {
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
            return;
        }
        // unscaled, so that the view's image coordinates are the bitmap's pixels
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        cropView = new CropView(this);
        cropView.setImageBitmap(bitmap);
        setContentView(cropView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        CharSequence title = getIntent().getCharSequenceExtra(CropImage.EXTRA_TITLE);
        menu.add(Menu.NONE, CROP_ITEM_ID, Menu.NONE, title != null ? title : "Crop")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != CROP_ITEM_ID) {
            return super.onOptionsItemSelected(item);
        }
        Uri output = getIntent().getParcelableExtra(CropImage.EXTRA_OUTPUT);
        Rect rect = cropView.getCropRect();
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height())
                    .compress(Bitmap.CompressFormat.JPEG, getIntent().getIntExtra(CropImage.EXTRA_QUALITY, 90), out);
            finishWith(RESULT_OK, output, null);
        } catch (Exception e) {
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, output, e);
        }
        return true;
    }

    private void finishWith(int resultCode, Uri uri, Exception error) {
        setResult(resultCode, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, uri).putExtra(CropImage.EXTRA_ERROR, error));
        finish();
    }

    /** The image fitted to the screen, with the rectangle the user drags out drawn over it. */
    private static class CropView extends ImageView {
        private final Paint paint = new Paint();
        private RectF marked;
        private float downX;
        private float downY;

        CropView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.YELLOW);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
            } else {
                marked = new RectF(Math.min(downX, event.getX()), Math.min(downY, event.getY()),
                        Math.max(downX, event.getX()), Math.max(downY, event.getY()));
                invalidate();
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (marked != null) {
                canvas.drawRect(marked, paint);
            }
        }

        /** The marked rectangle in the image's pixels, or the whole image. */
        Rect getCropRect() {
            int width = getDrawable().getIntrinsicWidth();
            int height = getDrawable().getIntrinsicHeight();
            Rect whole = new Rect(0, 0, width, height);
            if (marked == null) {
                return whole;
            }
            Matrix toImage = new Matrix();
            getImageMatrix().invert(toImage);
            RectF mapped = new RectF();
            toImage.mapRect(mapped, marked);
            Rect rect = new Rect();
            mapped.round(rect);
            return rect.intersect(whole) && !rect.isEmpty() ? rect : whole;
        }
    }
}
