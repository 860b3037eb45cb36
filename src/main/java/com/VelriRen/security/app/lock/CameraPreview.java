/*
 * Puts a Camera it does not own onto a SurfaceView. The constructor registers the view as its
 * holder's callback, and surfaceCreated then attaches that surface and starts the preview, because
 * a preview display needs a surface that already exists.
 */
package com.VelriRen.security.app.lock;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview; the camera is stopped and released by its owner.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera mCamera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            // Any failure is only logged, which leaves the view empty.
            Log.e("CameraPreview", "Preview failed: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
