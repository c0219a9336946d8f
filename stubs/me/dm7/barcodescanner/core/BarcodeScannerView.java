// Small replacement for the camera view library's BarcodeScannerView (the library is not served by
// a registry), over android.hardware.Camera: it shows the back camera's preview in a SurfaceView
// and hands preview frames to onPreviewFrame through one-shot callbacks.
package me.dm7.barcodescanner.core;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the back camera's preview in a child SurfaceView, or camera 0 if no camera faces back, and
 * hands frames to onPreviewFrame one at a time, so each frame needs a new resumeCameraPreview
 * call. Unlike the library, it draws no viewfinder and opens the camera on the calling thread.
 */
public abstract class BarcodeScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private final SurfaceView surfaceView;
    private Camera camera;
    private int cameraId = -1;

    public BarcodeScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView);
    }

    public void startCamera() {
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            cameraId = 0;
        }
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e("BarcodeScannerView", "camera not available", e);
            return;
        }
        Surface surface = surfaceView.getHolder().getSurface();
        if (surface != null && surface.isValid()) {
            startPreview(surfaceView.getHolder());
        }
        resumeCameraPreview();
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Asks for the next preview frame.
     */
    public void resumeCameraPreview() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * Stops handing frames on; the picture keeps showing.
     */
    public void stopCameraPreview() {
        if (camera != null) {
            camera.setOneShotPreviewCallback(null);
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(getRotationCount() * 90);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e("BarcodeScannerView", "preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * The scan area: the centre of the preview frame, three quarters of its width and height.
     */
    public Rect getFramingRectInPreview(int previewWidth, int previewHeight) {
        if (previewWidth <= 0 || previewHeight <= 0) {
            return null;
        }
        // The scan area here is always the centre three quarters; the library derives it from its
        // viewfinder instead. For example, 800x600 gives 100,75 to 700,525.
        int left = previewWidth / 8;
        int top = previewHeight / 8;
        return new Rect(left, top, previewWidth - left, previewHeight - top);
    }

    /**
     * Quarter turns clockwise from the camera's picture to the screen.
     */
    public int getRotationCount() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Math.max(cameraId, 0), info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        return ((info.orientation - degrees + 360) % 360) / 90;
    }

    /**
     * The luminance plane of an NV21 frame turned clockwise getRotationCount() times.
     */
    public byte[] getRotatedData(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        int turns = getRotationCount();
        for (int turn = 0; turn < turns; turn++) {
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            data = rotated;
            int tmp = width;
            width = height;
            height = tmp;
        }
        return data;
    }
}
