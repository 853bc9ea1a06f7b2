/*
 * Drives the android.hardware.Camera API from a SurfaceView. startScanning opens and orients the
 * camera and builds two self-rescheduling loops. The preview starts there or in surfaceCreated,
 * whichever call finds both the camera and the surface ready. The focus loop calls autoFocus and
 * reposts itself every FOCUS_INTERVAL_MS. The scan loop asks for a single preview frame; decode
 * rotates it, crops it to the scan area and hands it to ZXing, and a miss requests another frame
 * after SCAN_INTERVAL_MS. decode depends on the displayOrientation that startScanning computes.
 */
package app.barcode;

import android.app.Activity;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.util.DebugLog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Camera preview that reads product barcodes (JAN/EAN, UPC). The frames are decoded inside the
 * scan area view only. startScanning() opens the camera; the owner releases it and drops the
 * callbacks and runnables when it leaves the screen. A detected code stops the scanning until
 * startScanning() runs again.
 */
public class BarcodeScanner extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Called from the preview callback with the decoded result; no further frame is requested
     * after it.
     */
    public interface ScanListener {
        void onBarcodeDetected(Result result);
    }

    /** Delay between two autofocus runs and between two decode attempts, in ms. */
    public static final int FOCUS_INTERVAL_MS = 2000;
    public static final int SCAN_INTERVAL_MS = 300;

    public final Activity activity;
    public final View scanArea;
    /**
     * Display rotation as a count of quarter turns, multiplied by 90 in startScanning.
     */
    public final int rotation;
    public final int cameraId;

    public Camera camera;
    public Camera.AutoFocusCallback focusCallback;
    public Camera.PreviewCallback previewCallback;
    /**
     * Both runnables are null until startScanning runs; the callbacks check them for null before
     * reposting, so clearing them ends the loops.
     */
    public Runnable focusRunnable;
    public Runnable scanRunnable;
    public ScanListener listener;

    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startScanning starts the preview at
     * once only when it is true.
     */
    public boolean surfaceReady;
    /**
     * Clockwise degrees (0, 90, 180 or 270) applied to the preview; decode turns each frame by the
     * same amount so the crop matches what the screen shows.
     */
    public int displayOrientation;
    /**
     * One reader serves every frame; decode resets it after each attempt.
     */
    public final MultiFormatReader reader = new MultiFormatReader();

    public BarcodeScanner(Activity activity, View scanArea, int rotation, int cameraId) {
        super(activity);
        this.activity = activity;
        this.scanArea = scanArea;
        this.rotation = rotation;
        this.cameraId = cameraId;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Limiting the formats to these four keeps the reader from trying other symbologies on
        // each frame, and TRY_HARDER gives up speed for accuracy.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        // Registering for surface events lets surfaceCreated start the preview when the camera was
        // opened before the surface existed.
        getHolder().addCallback(this);
    }

    public void setScanBarcodeListener(ScanListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the camera (if not open yet), sets up the callbacks and starts the preview once the
     * surface exists.
     */
    public void startScanning() {
        // A second call reuses the open camera but rebuilds the orientation, callbacks and
        // runnables.
        if (camera == null) {
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                DebugLog.log("camera " + cameraId + " cannot be opened: " + e.getMessage());
                // Returns before any callback or runnable is built, so no preview starts.
                return;
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = rotation * 90;
        // Example: a back camera with sensor orientation 90 and rotation 0 gives (90 - 0 + 360) %
        // 360 = 90. A front camera with orientation 270 and rotation 1 gives (360 - (270 + 90) %
        // 360) % 360 = 0, which accounts for the front camera's mirrored image.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);
        Camera.Parameters parameters = camera.getParameters();
        // Auto focus is set only where the device lists it; otherwise the device's current mode
        // stays, and any failing autoFocus call is retried by the focus loop.
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
        }

        focusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera cam) {
                // The next autofocus is scheduled only here, after the previous run reports back,
                // so two runs never overlap.
                if (focusRunnable != null) {
                    postDelayed(focusRunnable, FOCUS_INTERVAL_MS);
                }
            }
        };
        focusRunnable = new Runnable() {
            @Override
            public void run() {
                if (camera != null && focusCallback != null) {
                    try {
                        camera.autoFocus(focusCallback);
                    } catch (RuntimeException e) {
                        // A failing autoFocus call is tried again after the interval instead of
                        // ending the loop.
                        postDelayed(this, FOCUS_INTERVAL_MS);
                    }
                }
            }
        };
        previewCallback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                Result result = decode(data, cam);
                // A hit ends the scan loop because nothing reposts scanRunnable; startScanning
                // must run again to resume.
                if (result != null) {
                    if (listener != null) {
                        listener.onBarcodeDetected(result);
                    }
                } else if (scanRunnable != null) {
                    postDelayed(scanRunnable, SCAN_INTERVAL_MS);
                }
            }
        };
        scanRunnable = new Runnable() {
            @Override
            public void run() {
                if (camera != null && previewCallback != null) {
                    // A one-shot callback delivers exactly one frame, so frames are decoded at
                    // most once per SCAN_INTERVAL_MS plus decode time.
                    camera.setOneShotPreviewCallback(previewCallback);
                }
            }
        };
        // When the surface does not exist yet, surfaceCreated starts the preview later.
        if (surfaceReady) {
            startPreview();
        }
    }

    public final void startPreview() {
        // surfaceCreated can run before any camera is open; the preview then waits for
        // startScanning.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            DebugLog.log("camera preview cannot be shown: " + e.getMessage());
            return;
        }
        camera.startPreview();
        post(focusRunnable);
        // Focus starts at once, and the first frame is requested only after SCAN_INTERVAL_MS.
        postDelayed(scanRunnable, SCAN_INTERVAL_MS);
    }

    /**
     * Decodes the part of the frame under the scan area, turned as the screen shows it. Returns
     * null when no barcode is found.
     */
    public final Result decode(byte[] data, Camera cam) {
        Camera.Size size;
        try {
            // getParameters can throw once the camera is released; such a frame counts as no
            // barcode.
            size = cam.getParameters().getPreviewSize();
        } catch (RuntimeException e) {
            return null;
        }
        int width = size.width;
        int height = size.height;
        byte[] luminance = rotate(data, width, height, displayOrientation);
        // rotate works on the sensor's width and height, and a quarter turn swaps them. Example: a
        // 1280x720 frame at 90 degrees becomes 720 wide and 1280 high.
        if (displayOrientation == 90 || displayOrientation == 270) {
            width = size.height;
            height = size.width;
        }
        Rect crop = scanRect(width, height);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height,
                crop.left, crop.top, crop.width(), crop.height(), false);
        try {
            // decodeWithState keeps the hints set in the constructor instead of resetting them on
            // each call.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // Runs after hits and misses alike, clearing the reader's state between frames.
            reader.reset();
        }
    }

    /**
     * The luminance (Y) plane of an NV21 frame turned clockwise by degrees (0, 90, 180, 270).
     */
    public static byte[] rotate(byte[] data, int width, int height, int degrees) {
        // Only the Y plane, the first width*height bytes of NV21, is copied and the chroma is
        // dropped; after a 90 or 270 turn the output is height wide and width high.
        byte[] out = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte value = data[y * width + x];
                if (degrees == 90) {
                    // Example with width 4 and height 2: source pixel x=3, y=0 lands at 3*2 + 1 =
                    // 7, the right-hand cell of the last row in the 2-wide output, as a clockwise
                    // turn places the top-right corner.
                    out[x * height + (height - 1 - y)] = value;
                } else if (degrees == 180) {
                    out[(height - 1 - y) * width + (width - 1 - x)] = value;
                } else if (degrees == 270) {
                    out[(width - 1 - x) * height + y] = value;
                } else {
                    // Any other value, 0 included, copies the plane unchanged.
                    out[y * width + x] = value;
                }
            }
        }
        return out;
    }

    /**
     * The scan area's bounds in a frame of the given size that fills this view; the whole frame
     * when the views are not laid out.
     */
    public final Rect scanRect(int frameWidth, int frameHeight) {
        Rect full = new Rect(0, 0, frameWidth, frameHeight);
        if (scanArea == null || getWidth() == 0 || getHeight() == 0
                || scanArea.getWidth() == 0 || scanArea.getHeight() == 0) {
            return full;
        }
        int[] surface = new int[2];
        int[] area = new int[2];
        getLocationOnScreen(surface);
        scanArea.getLocationOnScreen(area);
        // Frame pixels per view pixel, which assumes the frame stretches over the whole view.
        // Example: a 720x1280 frame in a 1080x1920 view scales by about 0.667 on both axes, so an
        // area 300 px right of the view's left edge starts at frame column 200.
        float scaleX = frameWidth / (float) getWidth();
        float scaleY = frameHeight / (float) getHeight();
        Rect rect = new Rect(
                (int) ((area[0] - surface[0]) * scaleX),
                (int) ((area[1] - surface[1]) * scaleY),
                (int) ((area[0] - surface[0] + scanArea.getWidth()) * scaleX),
                (int) ((area[1] - surface[1] + scanArea.getHeight()) * scaleY));
        // intersect clips the rectangle to the frame and returns false when they do not overlap;
        // an area that is off the frame, or empty after clipping, falls back to the whole frame.
        if (!rect.intersect(full) || rect.isEmpty()) {
            return full;
        }
        return rect;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // startPreview returns at once when startScanning has not opened a camera yet.
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            // The camera is left open, and a later surfaceCreated restarts the preview on it.
            camera.stopPreview();
        }
    }
}
