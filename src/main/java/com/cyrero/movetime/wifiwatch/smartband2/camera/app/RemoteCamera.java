/*
 * Runs a full-screen camera screen operated from a remote: it opens the selected camera, sizes
 * preview and picture to the surface, shoots when the remote controller fires, saves the JPEG in
 * the background and reports open, take and fail results as broadcasts. onCreate registers the
 * command receiver and orientation listener, looks up the view layers and opens the camera through
 * setCamera. surfaceCreated attaches the preview display, first reopening camera, remote
 * controller and control panel when surfaceDestroyed has released them; surfaceChanged picks sizes
 * and focus mode and starts preview. switchCamera repeats that release, open and configure
 * sequence for the other camera id, while orientation, rotation and camera id live in static
 * fields and CameraHelper holds static running and exit flags.
 */
package com.cyrero.movetime.wifiwatch.smartband2.camera.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusMoveCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BandProtocol.BandCommand;
import com.cyrero.movetime.wifiwatch.smartband2.camera.app.ControlPanel.ControlPanelListener;
import com.cyrero.movetime.wifiwatch.smartband2.camera.app.RemoteController.RemoteControllerListener;
import com.cyrero.movetime.wifiwatch.smartband2.camera.app.focus.FocusIndicatorRotateLayout;
import com.cyrero.movetime.wifiwatch.smartband2.music.MediaPlayerController;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteCamera extends BaseActivity implements Callback {

    public static String remoteCameraAction = "com.cyrero.movetime.wifiwatch.smartband2.intent.action.REMOTECAMERA";

    /**
     * These statics outlive a single activity instance. lastOrientation is the last rounded device
     * orientation and is passed to CameraHelper.saveJpeg when a picture is saved.
     * oldDisplayRotation remembers the last rotation applied to the preview, so the orientation is
     * set again only on a change. Both start at -1, so the first orientation callback with an open
     * camera always applies the display orientation.
     */
    private static int lastOrientation = -1;
    private static int oldDisplayRotation = -1;
    private static int currentCameraId = 0;

    /**
     * Null before opening, after surfaceDestroyed, onDestroy or switchCamera release it, and after
     * a failed open; surfaceChanged, takePicture and switchCamera check it before use.
     */
    private Camera camera;
    private CameraSelector cameraSelector;
    private Parameters cameraParameters;

    /**
     * Recomputed in surfaceChanged and switchCamera from the supported lists and the last surface
     * size, which is kept in surfaceWidth and surfaceHeight so switchCamera can size a new camera
     * without a new surface callback.
     */
    private Size previewSize;
    private Size pictureSize;

    private int surfaceWidth;
    private int surfaceHeight;

    /**
     * Filled by setCamera from the open camera's parameters; they keep the previous camera's lists
     * until setCamera receives a non-null camera.
     */
    private List<Size> supportedPreviewSizes;
    private List<Size> supportedPictureSizes;

    private SurfaceHolder surfaceHolder;

    private PreviewFrameLayout previewFrame;
    private FocusIndicatorRotateLayout focusIndicator;
    private ControlPanel overlayManager;

    private final PictureTakenCallback pictureCallback = new PictureTakenCallback();
    private ThumbnailManager thumbnailController;

    /**
     * Orders picture sizes by width, ascending, for findPictureSize.
     */
    private SizeComparator sizeComparator = new SizeComparator();

    OrientationEventListener orientationListener;

    private final AutoFocusMoveCallback autoFocusCallback = new AutoFocusMoveListener();

    /**
     * Set when the exit broadcast arrives and cleared when opening fails or in onDestroy;
     * CameraHelper.exitRequested is a separate static flag that onResume, onPause and switchCamera
     * reset.
     */
    private boolean exitRequested = false;

    /* Receives the remote control commands (exit and take picture). */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the two actions registered in onCreate reach this receiver. An exit closes the
            // screen; a take-picture broadcast does not shoot here, it only records in
            // shutterPending whether the remote controller was busy at that moment. In this class
            // takePicture is reached from remoteListener.onTakePicture.
            if ("com.jrdcom.remotecontrol.cameraexit".equals(action)) {
                exitRequested = true;
                CameraHelper.exitRequested = true;
                // finish this activity
                onPause();
                finish();
            } else if ("com.jrdcom.remotecontrol.cameratakepicture".equals(action)) {
                // remoteController is null between surfaceDestroyed and the next surfaceCreated,
                // and after onDestroy, so a command arriving then is dropped.
                if (remoteController == null) {
                    return;
                }
                if (remoteController.isBusy()) {
                    shutterPending = true;
                } else {
                    shutterPending = false;
                }
            }
        }
    };

    /**
     * When true, each teardown path (onDestroy, surfaceDestroyed, switchCamera) calls
     * remoteController.cancel before releasing or reopening.
     */
    protected boolean shutterPending = false;
    protected int shutterSoundId;
    // Shutter callback when shutter action starts.
    private ShutterCallback shutterCallback = new ShutterCallback() {
        @Override
        public void onShutter() {
            // Each shutter creates a fresh SoundPool and loads the system burst sound from its
            // fixed path. The sound plays only while shutterSoundId is 0; play's returned stream
            // id is stored there, so once a nonzero id is kept, later shutters make no sound
            // through this callback.
            SoundPool s = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
            int burstShootSoundId = s.load("/system/media/audio/ui/burst_shoot.ogg", 1);
            if (shutterSoundId == 0) {
                if (s != null) {
                    shutterSoundId = s.play(burstShootSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
                }
            }
        }
    };

    /** Remote shutter controller. */
    protected RemoteController remoteController;

    /**
     * Bridges the remote controller to the camera: when the controller fires, a picture is taken
     * with the parameters currently set.
     */
    private RemoteControllerListener remoteListener = new RemoteControllerListener() {

        @Override
        public void onTakePicture() {
            takePicture();
        }

        @Override
        public void onCancel() {
        }
    };

    @Override
    @SuppressLint("InlinedApi")
    protected void onCreate(Bundle savedInstanceState) {
        // Setup runs in a fixed order: receiver and orientation listener, window features, content
        // view and layer lookups, surface callback, helper objects, then the camera. The surface
        // callbacks registered here run on the same thread after onCreate returns, so the camera
        // opened at the end is already stored when surfaceCreated attaches the preview display.
        Log.i("RemoteCamera", "onCreate");

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        IntentFilter filter = new IntentFilter("com.jrdcom.remotecontrol.cameratakepicture");
        filter.addAction("com.jrdcom.remotecontrol.cameraexit");
        // The same commandReceiver is unregistered in onDestroy.
        ReceiverUtil.registerAppReceiver(this, commandReceiver, filter);

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The raw sensor angle is rounded against the previously stored value, adjusted
                // for the active camera id, and stored statically for the next picture save.
                RemoteCamera.lastOrientation = CameraHelper.adjustOrientation(
                        CameraHelper.roundOrientation(orientation, RemoteCamera.lastOrientation),
                        currentCameraId);
                int displayRotation = CameraHelper.getDisplayRotation(RemoteCamera.this);
                // The preview orientation is reset only when the display rotation differs from the
                // last applied one and a camera is open; with no camera the stored rotation stays,
                // so the next callback tries again.
                if (camera != null && displayRotation != oldDisplayRotation) {
                    Log.i("RemoteCamera", "mOldDisplayRotation:" + oldDisplayRotation + "mDisplayRotation:"
                            + displayRotation);
                    oldDisplayRotation = displayRotation;
                    int displayOrientation = CameraHelper.getDisplayOrientation(displayRotation, currentCameraId);
                    camera.setDisplayOrientation(displayOrientation);
                }
            }
        };
        orientationListener.enable();

        // Android requires requestWindowFeature before any content is added, so this must stay
        // ahead of setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        cameraSelector = CameraSelector.create(this);
        setContentView(R.layout.camera);

        // The six layer groups back getViewLayer; they can only be found once setContentView has
        // inflated the layout.
        bottomLayer = (ViewGroup) findViewById(R.id.view_layer_bottom);
        normalLayer = (ViewGroup) findViewById(R.id.view_layer_normal);
        topLayer = (ViewGroup) findViewById(R.id.view_layer_top);
        shutterLayer = (ViewGroup) findViewById(R.id.view_layer_shutter);
        settingLayer = (ViewGroup) findViewById(R.id.view_layer_setting);
        overlayLayer = (ViewGroup) findViewById(R.id.view_layer_overlay);

        previewFrame = (PreviewFrameLayout) findViewById(R.id.frame);
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.camera_preview);
        this.surfaceHolder = surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);

        focusIndicator = (FocusIndicatorRotateLayout) findViewById(R.id.focus_indicator_rotate_layout);

        thumbnailController = new ThumbnailManager(this);

        overlayManager = new ControlPanel(this);
        // settingsListener is declared at the end of the class, but as a field initializer it is
        // already set when the activity is constructed, before onCreate runs.
        overlayManager.setListener(settingsListener);

        remoteController = new RemoteController(this);
        if (remoteController != null) {
            // The delay is passed as a string; surfaceCreated sets the same value, so a recreated
            // controller behaves like the first one.
            remoteController.setDelay("3000");
            remoteController.addListener(remoteListener);
        }

        // init camera
        currentCameraId = cameraSelector.getCameraId();
        // Camera.open throws a RuntimeException when the camera is unavailable. finish() does not
        // stop onCreate, so setCamera still runs and must accept null. The watch, already told the
        // camera opened, is then told it failed (in use).
        try {
            camera = Camera.open(currentCameraId);
            // A null return takes the same path as the exception below: the openfail broadcast
            // with infor 0, then finish.
            if (camera == null) {
                Log.i("RemoteCamera", "Can't open the camera");
                exitRequested = false;
                sendBroadcast(new Intent("com.jrdcom.remotecontrol.openfail").putExtra("infor", 0));
                finish();
            }
        } catch (Exception ex) {
            Log.i("RemoteCamera", "onResume and isNotifiedToCloseByBTDialer = true");
            exitRequested = false;
            sendBroadcast(new Intent("com.jrdcom.remotecontrol.openfail").putExtra("infor", 0));
            finish();
        }
        setCamera(camera);
        Log.v("RemoteCamera", "send camera open done intent");
    }

    @Override
    protected void onResume() {
        // cameraRunning is true between onResume and onPause, and switchCamera sets it again after
        // reopening; both resume and pause clear CameraHelper.exitRequested.
        Log.i("RemoteCamera", "onResume");
        super.onResume();
        // Set flag cameraRunning to true.
        CameraHelper.cameraRunning = true;
        CameraHelper.exitRequested = false;
    }

    @Override
    protected void onPause() {
        // The exit receiver also calls onPause directly before finish, so during a remote exit
        // this runs twice.
        super.onPause();
        Log.i("RemoteCamera", "onPause");
        Log.v("RemoteCamera", "send camera stop done intent");
        // Set flag cameraRunning to false.
        CameraHelper.cameraRunning = false;
        CameraHelper.exitRequested = false;
    }

    @Override
    protected void onDestroy() {
        // Callbacks are cleared before stopPreview and release, so the released camera holds none
        // of this activity's callbacks. The same teardown runs in surfaceDestroyed, which is why
        // every step is guarded: camera and remoteController may already be null.
        super.onDestroy();
        Log.i("RemoteCamera", "onDestroy");
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.setAutoFocusMoveCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (focusIndicator != null) {
            focusIndicator.reset();
        }
        if (remoteController != null) {
            if (shutterPending) {
                remoteController.cancel();
                shutterPending = false;
            }
            remoteController.release();
            remoteController = null;
        }
        if (overlayManager != null) {
            overlayManager.release();
        }
        if (thumbnailController != null) {
            thumbnailController.release();
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(commandReceiver);
        if (orientationListener != null) {
            orientationListener.disable();
        }
        if (exitRequested) {
            exitRequested = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Runs after surfaceCreated and on every size change. Sizes are picked for the new
        // surface, preview is stopped because the preview size cannot change while previewing, all
        // parameters go out in one setParameters call, then preview restarts. If a supported list
        // is null, the size from the previous pick is reused.
        if (camera == null) {
            return;
        }

        Log.i("RemoteCamera", "surfaceChanged");
        cameraParameters = camera.getParameters();
        surfaceWidth = width;
        surfaceHeight = height;
        if (supportedPreviewSizes != null) {
            previewSize = findPreviewSize(supportedPreviewSizes, surfaceWidth, surfaceHeight, currentCameraId);
        }
        if (supportedPictureSizes != null) {
            pictureSize = findPictureSize(supportedPictureSizes, surfaceWidth, surfaceHeight, currentCameraId);
        }
        camera.stopPreview();
        // The frame takes the preview's aspect, e.g. 1920x1080 gives 1.778, so its shape follows
        // the camera output.
        previewFrame.setAspectRatio((double) previewSize.width / previewSize.height);
        cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
        cameraParameters.setPictureSize(pictureSize.width, pictureSize.height);
        Log.i("RemoteCamera", "surfaceChanged width=" + pictureSize.width + " height=" + pictureSize.height);

        String mFocusMode = chooseFocusMode(cameraParameters);
        cameraParameters.setFocusMode(mFocusMode);

        camera.setParameters(cameraParameters);

        camera.startPreview();
        // Set the autofocus move callback when preview is started.
        camera.setAutoFocusMoveCallback(autoFocusCallback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("RemoteCamera", "surfaceCreated");
        // surfaceDestroyed released the camera, the remote control and the control panel; the
        // next surface, as when the screen comes back on, opens them again.
        if (this.camera == null && this.remoteController == null) {
            // Both fields are null only after surfaceDestroyed; right after onCreate the camera is
            // already set, so nothing is reopened on the first surface.
            try {
                setCamera(Camera.open(currentCameraId));
            } catch (RuntimeException e) {
                // Another app took the camera meanwhile: the screen closes, as switchCamera's does.
                Log.e("RemoteCamera", "Camera.open failed", e);
                finish();
                return;
            }
            remoteController = new RemoteController(this);
            remoteController.setDelay("3000");
            remoteController.addListener(remoteListener);
            overlayManager = new ControlPanel(this);
            overlayManager.setListener(settingsListener);
        }
        try {
            // The display must be attached before surfaceChanged calls startPreview; an
            // IOException is only logged and surface setup goes on.
            if (this.camera != null) {
                this.camera.setPreviewDisplay(this.surfaceHolder);
            }
        } catch (IOException e) {
            Log.e("RemoteCamera", "IOException caused by setPreviewDisplay()", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("RemoteCamera", "surfaceDestroyed");
        // The camera is released together with the surface. Until surfaceCreated opens it again,
        // surfaceChanged returns early because camera is null.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.setAutoFocusMoveCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (focusIndicator != null) {
            focusIndicator.reset();
        }
        if (remoteController != null) {
            if (shutterPending) {
                remoteController.cancel();
                shutterPending = false;
            }
            remoteController.release();
            remoteController = null;
        }
        // overlayManager is released but keeps its reference; surfaceCreated replaces it with a
        // new ControlPanel.
        if (overlayManager != null) {
            overlayManager.release();
        }
    }

    /**
     * Picks by priority: continuous picture if listed, else auto, else the mode currently set. For
     * example, a list of auto and macro yields auto, and a null list skips both checks and returns
     * the current mode.
     */
    public String chooseFocusMode(Parameters parameters) {
        List<String> supportedFocus = parameters.getSupportedFocusModes();
        Log.d("RemoteCamera", "getSupportedFocusModes(): " + supportedFocus);

        if (listContains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, supportedFocus)) {
            return Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        }
        if (listContains(Parameters.FOCUS_MODE_AUTO, supportedFocus)) {
            return Parameters.FOCUS_MODE_AUTO;
        }

        // Fall back to the current focus mode.
        return parameters.getFocusMode();
    }

    /**
     * A null list counts as not containing the value.
     */
    private static boolean listContains(String value, List<String> list) {
        return (list != null) && (list.indexOf(value) >= 0);
    }

    /**
     * Stores the camera, accepting null, and for a real camera caches its supported sizes and sets
     * the display orientation from the current screen rotation and currentCameraId. That id must
     * already name this camera; onCreate, surfaceCreated and switchCamera set it before opening.
     * oldDisplayRotation is left unchanged.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        if (this.camera != null) {
            supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();
            supportedPictureSizes = this.camera.getParameters().getSupportedPictureSizes();
            Log.i("RemoteCamera", "mSupportedPreviewSizes:" + supportedPreviewSizes + "mSupportedPictureSizes:"
                    + supportedPictureSizes);
            int displayRotation = CameraHelper.getDisplayRotation(this);
            int displayOrientation = CameraHelper.getDisplayOrientation(displayRotation, currentCameraId);
            Log.i("RemoteCamera", "mDisplayRotation:" + displayRotation + "mDisplayOrientation:" + displayOrientation);
            this.camera.setDisplayOrientation(displayOrientation);
        }
    }

    /**
     * Passes the shutter sound callback, no raw callback and the JPEG callback. With no camera
     * nothing happens and nothing is broadcast; if the call throws, the takefail broadcast is sent
     * instead.
     */
    public void takePicture() {
        if (camera != null) {
            try {
                camera.takePicture(shutterCallback, null, this.pictureCallback);
            } catch (Exception ex) {
                Log.v("RemoteCamera", "send camera ACTION_CAMERA_TAKE_FAILE intent");
                Intent intent = new Intent("com.jrdcom.remotecontrol.takefail");
                sendBroadcast(intent);
            }
        }
    }

    /**
     * The target ratio is surface height over width for camera 0 and 0 for any other id. Walking
     * the ratio-filtered list from its end, it keeps sizes whose width/height ratio is within 0.07
     * of the target and picks the one whose height is closest to the surface height; with strict
     * comparison the later list position wins ties. Example: a surface 1080 wide and 1920 high
     * gives 1.778; 1920x1080 and 1280x720 both match, their heights differ from 1920 by 840 and
     * 1200, so 1920x1080 wins.
     */
    private Size findPreviewSize(List<Size> supportedPreviewSizes, int mSurfaceWidth, int mSurfaceHeight,
            int mCurrentCameraID) {
        double targetRatio = 0;
        if (mCurrentCameraID == 0) {
            targetRatio = (double) mSurfaceHeight / mSurfaceWidth;
        }
        List<Size> validSizes = CameraHelper.filterSizesByRatio(this, supportedPreviewSizes, targetRatio);
        // No filtered list means no size is chosen and the caller gets null.
        if (validSizes == null)
            return null;
        Size selectedSize = null;
        double minDiff = Double.MAX_VALUE;

        double minDiff2 = Double.MAX_VALUE;
        for (int i = validSizes.size() - 1; i > 0; i--) {
            Size size = validSizes.get(i);
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > 0.07)
                continue;
            if (Math.abs(size.height - mSurfaceHeight) < minDiff) {
                selectedSize = size;
                minDiff = Math.abs(size.height - mSurfaceHeight);
            }
        }
        // With no size inside the tolerance, as for a non-zero camera id where the target is 0 and
        // any ratio above 0.07 is rejected, the closest height among all filtered sizes wins, with
        // earlier entries winning ties.
        if (selectedSize == null) {
            Size closestSize = null;
            for (Size size : validSizes) {
                if (Math.abs(size.height - mSurfaceHeight) < minDiff2) {
                    closestSize = size;
                    minDiff2 = Math.abs(size.height - mSurfaceHeight);
                }
            }
            selectedSize = closestSize;
        }
        Log.i("RemoteCamera", "findPreviewSize:" + selectedSize.width + "X" + selectedSize.height);
        return selectedSize;
    }

    /**
     * The target ratio here is width over height, the inverse of findPreviewSize's, and 0 for
     * non-zero ids. The filtered list is sorted by ascending width and the widest entry is taken,
     * except that camera 0 with exactly three candidates takes the middle one: widths 1280, 2560
     * and 4000 give 2560. An empty list yields null.
     */
    private Size findPictureSize(List<Size> supportedPictureSizes, int mSurfaceWidth, int mSurfaceHeight,
            int mCurrentCameraID) {
        double targetRatio = 0;
        if (mCurrentCameraID == 0) {
            targetRatio = (double) mSurfaceWidth / mSurfaceHeight;
        }
        List<Size> validSizes = CameraHelper.filterPictureSizes(this, supportedPictureSizes, targetRatio);
        Collections.sort(validSizes, sizeComparator);
        if (validSizes != null && validSizes.size() > 0) {
            Size selectedSize;
            if (mCurrentCameraID == 0 && validSizes.size() == 3) {
                selectedSize = validSizes.get(validSizes.size() - 2);// get the second size on the list
            } else {
                selectedSize = validSizes.get(validSizes.size() - 1);
            }
            Log.i("RemoteCamera", "findPictureSize:" + selectedSize.width + "X" + selectedSize.height);
            return selectedSize;
        }
        return null;
    }

    /**
     * Toggles the id between 0 and 1 when the device reports more than one camera; any id other
     * than 0 goes to 0. The rest runs only with a camera open, so with camera null the id flips
     * and no camera is opened. In one pass it repeats the teardown of surfaceDestroyed and the
     * setup of setCamera, surfaceCreated and surfaceChanged, reusing the stored surface size and
     * keeping the existing remote controller and control panel.
     */
    public void switchCamera() {
        Log.i("RemoteCamera", "switchCamera()");
        int numberOfCameras = Camera.getNumberOfCameras();
        Log.i("RemoteCamera", "numberOfCameras = " + numberOfCameras + ", mCurrentCameraID = " + currentCameraId);
        if (numberOfCameras > 1) {
            if (currentCameraId == 0) {
                currentCameraId = 1;
            } else {
                currentCameraId = 0;
            }
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.setAutoFocusMoveCallback(null);
                camera.release();
                camera = null;
                if (focusIndicator != null) {
                    focusIndicator.reset();
                }
                if (remoteController != null) {
                    if (shutterPending) {
                        remoteController.cancel();
                        shutterPending = false;
                    }
                }
                // The selector keeps the new id, which onCreate reads back through getCameraId.
                cameraSelector.setCameraId(currentCameraId);
                // Camera.open throws a RuntimeException when the camera is unavailable or in use;
                // camera then stays null and the screen closes.
                try {
                    camera = Camera.open(currentCameraId);
                } catch (RuntimeException e) {
                    Log.e("RemoteCamera", "Camera.open failed", e);
                }
                if (camera == null) {
                    Log.e("RemoteCamera", "Switch camera failed!");
                    finish();
                    return;
                }
                setCamera(camera);
                if (supportedPreviewSizes != null) {
                    previewSize = findPreviewSize(supportedPreviewSizes, surfaceWidth, surfaceHeight, currentCameraId);
                }
                if (supportedPictureSizes != null) {
                    pictureSize = findPictureSize(supportedPictureSizes, surfaceWidth, surfaceHeight, currentCameraId);
                }
                previewFrame.setAspectRatio((double) previewSize.width / previewSize.height);
                // The display is attached before startPreview, as surfaceCreated does for the
                // first camera.
                try {
                    camera.setPreviewDisplay(getSurfaceHolder());
                } catch (IOException e) {
                    Log.e("RemoteCamera", "IOException caused by setPreviewDisplay()", e);
                }
                cameraParameters = camera.getParameters();
                cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
                cameraParameters.setPictureSize(pictureSize.width, pictureSize.height);
                String mFocusMode = chooseFocusMode(cameraParameters);
                cameraParameters.setFocusMode(mFocusMode);
                camera.setParameters(cameraParameters);
                camera.startPreview();
                // Set the autofocus move callback when preview is started.
                camera.setAutoFocusMoveCallback(autoFocusCallback);

                // After a successful switch, receivers are told the camera is open and the running
                // flags are set as onResume sets them.
                Log.v("RemoteCamera", "send camera open done intent");
                Intent intent = new Intent("com.jrdcom.remotecontrol.cameraopendone");
                sendBroadcast(intent);
                CameraHelper.cameraRunning = true;
                CameraHelper.exitRequested = false;
            }
        }
    }

    public SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    /**
     * Orders by width only: sizes of equal width compare as equal whatever their heights, and
     * since Collections.sort is stable they keep their input order.
     */
    public class SizeComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareSizes((Size) obj1, (Size) obj2);
        }

        public int compareSizes(Size size1, Size size2) {
            if (size1.width == size2.width)
                return 0;
            else if (size1.width > size2.width)
                return 1;
            else
                return -1;
        }
    }

    /**
     * Runs once the JPEG is ready. Empty data, or storage that is not mounted or reports fewer
     * than 2000 available through CameraHelper.getAvailableBytes, sends takefail and returns
     * before startPreview. Otherwise the save runs on an AsyncTask, and the success broadcast and
     * preview restart follow at once without waiting for it; Android stops preview after a
     * capture, which is why startPreview is called here.
     */
    private final class PictureTakenCallback implements PictureCallback {
        @Override
        public void onPictureTaken(byte[] imageData, Camera camera) {
            if (imageData == null || imageData.length == 0) {
                Intent intent = new Intent("com.jrdcom.remotecontrol.takefail");
                RemoteCamera.this.sendBroadcast(intent);
                return;
            }
            Log.i("RemoteCamera", "onPictureTaken");
            String state = Environment.getExternalStorageState();
            if (!(Environment.MEDIA_MOUNTED.equals(state) && CameraHelper.getAvailableBytes(Environment
                    .getExternalStorageDirectory().getPath()) >= 2000l)) {
                Intent intent = new Intent("com.jrdcom.remotecontrol.takefail");
                RemoteCamera.this.sendBroadcast(intent);
                return;
            }

            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // execute passes the byte[][] as the varargs Object[] itself, so the cast
                    // holds; the call resolves to the typed overload below because byte[][] is
                    // more specific than Object[].
                    return doInBackground((byte[][])params);
                }
                
                @Override
                protected void onPostExecute(Object result){
                    // Runs on the main thread with the Boolean from doInBackground; showResult
                    // hands it on to AsyncTask's own onPostExecute, and nothing else here reads
                    // it.
                    showResult((Boolean)result);
                }
                
                protected Boolean doInBackground(byte[]... data) {
                    Log.i("TAG", "doInBackground--->");
                    try {
                        byte[] imageData = data[0];
                        
                        String picName;
                        Time time = new Time();
                        time.setToNow();
                        DecimalFormat df = new DecimalFormat("00");
                        // Time.month is zero-based
                        String curDate = String.valueOf(time.year) + df.format(time.month + 1) + df.format(time.monthDay);
                        // The hour is not zero-padded, so 9:05:07 gives 90507 and 14:05:07 gives
                        // 140507, and two shots within the same second map to the same path.
                        String curTime = String.valueOf(time.hour) + df.format(time.minute) + df.format(time.second);
                        picName = "IMG_" + curDate + "_" + curTime;
                        String filepath = CameraHelper.getSaveDirectory() + "/" + picName + ".jpg";
                        
                        // The JPEG is written with the last orientation the listener stored.
                        CameraHelper.saveJpeg(imageData, lastOrientation, filepath);

                        // The length on disk replaces the in-memory length when available;
                        // File.length returns 0 rather than throwing when the file is missing.
                        int jpegLen = imageData.length;
                        try {
                            File jpegFile = new File(filepath);
                            jpegLen = (int) jpegFile.length();
                        } catch (Exception e) {
                            Log.e("RemoteCamera", "AddImage failed to get file length", e);
                        }
                        // The saved file is registered through the content resolver, and the
                        // returned Uri goes to the thumbnail manager.
                        Uri uri = CameraHelper.insertImage(RemoteCamera.this.getContentResolver(),
                                picName, jpegLen, filepath);
                        
                        thumbnailController.loadThumbnail(uri);
                        return true;
                    } catch (OutOfMemoryError ee) {
                        Log.v("RemoteCamera", "doInBackground OutOfMemoryError-----------------");
                        return false;
                    } catch (NullPointerException np) {
                        Log.v("RemoteCamera", "doInBackground NullPointerException :" + np);
                        return false;
                    }
                }
                
                protected void showResult(Boolean result) {
                    super.onPostExecute(result);
                }
            }.execute(new byte[][]{imageData});
            
            Log.v("RemoteCamera", "send camera ACTION_CAMERA_TAKE_SUCCESS intent");
            Intent intent = new Intent("com.jrdcom.remotecontrol.takesuccess");
            RemoteCamera.this.sendBroadcast(intent);
            camera.startPreview();
        }
    }

    /**
     * Mirrors continuous focus movement on the indicator: a start calls showStart, a stop calls
     * showEnd with true. It is registered only after preview starts and removed before every
     * release.
     */
    private final class AutoFocusMoveListener implements AutoFocusMoveCallback {
        @Override
        public void onAutoFocusMoving(boolean start, Camera camera) {
            if (start) {
                focusIndicator.showStart();
            } else {
                focusIndicator.showEnd(true);
            }
        }
    }

    private ViewGroup bottomLayer;
    private ViewGroup normalLayer;
    private ViewGroup topLayer;
    private ViewGroup shutterLayer;
    private ViewGroup settingLayer;
    private ViewGroup overlayLayer;

    /**
     * Copy-on-write lists allow adding or removing listeners while another thread iterates; the
     * add methods refuse duplicates and return false for them.
     */
    private List<ViewListener> listeners = new CopyOnWriteArrayList<ViewListener>();
    private int currentLayer = 0;
    private List<OverlayListener> overlayListeners = new CopyOnWriteArrayList<OverlayListener>();

    public boolean addViewListener(ViewListener listener) {
        if (!listeners.contains(listener)) {
            return listeners.add(listener);
        }
        return false;
    }

    public boolean removeViewListener(ViewListener listener) {
        return listeners.remove(listener);
    }

    public boolean addOverlayListener(OverlayListener listener) {
        if (!overlayListeners.contains(listener)) {
            return overlayListeners.add(listener);
        }
        return false;
    }

    public boolean removeOverlayListener(OverlayListener listener) {
        return overlayListeners.remove(listener);
    }

    /**
     * currentLayer starts at 0, the index getViewLayer maps to the normal layer.
     */
    public int getCurrentLayer() {
        return currentLayer;
    }

    public interface OverlayListener {

    }

    /**
     * Show and hide go through overlayManager, which surfaceCreated may have replaced with a new
     * ControlPanel.
     */
    public void showAllViews() {
        overlayManager.setVisible(true);
    }

    public void hideAllViews() {
        overlayManager.setVisible(false);
        Log.d("RemoteCamera", "hideAllViews");
    }

    /**
     * Maps layer indexes to the groups found in onCreate: -1 bottom, 0 normal, 1 top, 2 shutter, 3
     * setting, 4 overlay. Any other index throws, so getViewLayer(5) fails with "Wrong layer:5".
     */
    private ViewGroup getViewLayer(int index) {
        ViewGroup vg;
        switch (index) {
        case 0:
            vg = normalLayer;
            break;
        case 1:
            vg = topLayer;
            break;
        case -1:
            vg = bottomLayer;
            break;
        case 2:
            vg = shutterLayer;
            break;
        case 3:
            vg = settingLayer;
            break;
        case 4:
            vg = overlayLayer;
            break;
        default:
            throw new RuntimeException("Wrong layer:" + index);
        }
        Log.i("RemoteCamera", "getViewLayer(" + index + ") return " + vg);
        return vg;
    }

    /**
     * The layer is passed as parent so the inflated view gets that layer's layout params, but with
     * attachToRoot false it is not added; callers add it with addViewToLayer.
     */
    public View inflateLayout(int layoutID, int whichLayer) {
        return getLayoutInflater().inflate(layoutID, getViewLayer(whichLayer), false);
    }

    public void addViewToLayer(View v, int whichLayer) {
        ViewGroup vg = getViewLayer(whichLayer);
        if (vg != null) {
            vg.addView(v);
        }
    }

    public void removeViewFromLayer(View v, int whichLayer) {
        ViewGroup vg = getViewLayer(whichLayer);
        if (vg != null) {
            vg.removeView(v);
        }
    }

    /**
     * Both shortcuts target layer 0, the normal layer.
     */
    public void addView(View v) {
        addViewToLayer(v, 0);
    }

    public void removeView(View v) {
        removeViewFromLayer(v, 0);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; the band is then told the camera stopped.
        super.onBackPressed();
        MediaPlayerController.sendToDevice(BandCommand.SEND_CAMERA_INFOR_STOPDONE, null);
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves by choice, such as pressing Home; the band is told the
        // camera stopped and the screen finishes rather than staying in the background.
        super.onUserLeaveHint();
        MediaPlayerController.sendToDevice(BandCommand.SEND_CAMERA_INFOR_STOPDONE, null);
        finish();
    }

    private ControlPanelListener settingsListener = new ControlPanelListener() {
        @Override
        public boolean onSwitchCamera() {
            // Switching is delegated to switchCamera and always reported as handled, even on a
            // device with one camera.
            switchCamera();
            return true;
        }
    };
}
