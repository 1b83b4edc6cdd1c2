/*
 * Takes an intruder photo after failed unlock attempts. AppLockManager passes the running failure
 * count to onFailedAttempt, which checks the stored threshold and the camera permission. It then
 * opens the first front camera through the legacy Camera API and captures without any visible
 * preview. The capture finishes asynchronously: the JPEG callback saves the bytes and releases the
 * camera, so the camera stays held from open until that callback or an error.
 */
package app.biometric;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.FileOutputStream;
import java.io.IOException;

import app.analytics.AppPreferences;
import app.util.EncryptedImageRepository;

/**
 * Intruder photo: after the set number of failed unlock attempts the front camera takes a picture,
 * which goes to EncryptedImageRepository's intruder photo folder.
 */
public class CameraCapture {

    private static final String TAG = "TAGG : " + CameraCapture.class.getSimpleName();

    private final Context context;
    private final EncryptedImageRepository imageRepository;
    private final AppPreferences prefs;

    public CameraCapture(Context context, EncryptedImageRepository imageRepository, AppPreferences prefs) {
        this.context = context;
        this.imageRepository = imageRepository;
        this.prefs = prefs;
    }

    public boolean isCameraAvailable() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * A threshold of 0 (the default) means no photo; from the threshold on every failed attempt
     * takes one, while the camera permission is granted.
     */
    public void onFailedAttempt(int failedAttempts) {
        int threshold = prefs.getPhotoBurglarAttempts();
        // With a threshold of 3, attempts 1 and 2 return here, and attempts 3, 4 and so on each
        // take a photo.
        if (threshold == 0 || failedAttempts < threshold) return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;
        takePhoto();
    }

    @SuppressWarnings("deprecation")
    private void takePhoto() {
        int cameraId = findFrontCamera();
        // A device without a front camera gets -1, and no photo is taken.
        if (cameraId < 0) return;
        final Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // The camera is in use by another app.
            Log.e(TAG, "Camera not available", e);
            return;
        }
        try {
            // The legacy API needs a preview target before capturing, and an off-screen
            // SurfaceTexture serves as one without any view on screen.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            // The third argument is the JPEG callback, which runs later; the camera is released
            // there, not when this method returns.
            camera.takePicture(null, null, (data, c) -> {
                savePhoto(data);
                camera.release();
            });
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Error taking intruder photo", e);
            // On failure the camera is released here, since the callback that would release it
            // will not run.
            camera.release();
        }
    }

    @SuppressWarnings("deprecation")
    private int findFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
        }
        return -1;
    }

    private void savePhoto(byte[] jpeg) {
        // The whole JPEG is written to a fresh file, and try-with-resources closes the stream even
        // if the write fails.
        try (FileOutputStream out = new FileOutputStream(imageRepository.createNewImageFile())) {
            out.write(jpeg);
        } catch (IOException e) {
            Log.e(TAG, "Error saving intruder photo", e);
        }
    }
}
