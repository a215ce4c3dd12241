/*
 * Lets the user choose a new avatar image from a grid. The first cell takes a photo with the
 * camera and the other cells open an album in PhotoPickActivity. Albums are loaded on a worker
 * thread and sent to loadHandler, which rebuilds the grid; this runs on every resume and whenever
 * a media broadcast arrives. A camera photo goes to a static temp file and is then sent to
 * CropActivity4 for a square crop. Results from the crop or the photo picker are passed back
 * unchanged to whoever started this screen.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.AlbumInfo;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.AlbumListAdapter;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.AlbumLoader;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop.CropActivity4;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PersonalAvatarChangeActivity extends BaseActivity {
    /**
     * Static so the static fileFor and deleteTempFile reach the same camera target; set once and
     * reused until deleteTempFile clears it.
     */
    private static File avatarTempFile;
    private Context appContext;
    private ImageButton backButton;
    private BaseActivity permissionHost;
    private GridView wallpaperGrid;
    private List<AlbumInfo> remoteAlbums = null;
    /**
     * Index 0 is always a null placeholder for the camera cell, followed by the albums, so a grid
     * position is also the list index.
     */
    private List<AlbumInfo> adapterItems = new ArrayList<>();
    private AlbumListAdapter adapter = null;
    private final int loadMessageWhat = 3;
    /**
     * Reloads the albums when storage is ejected or mounted, or when a media scan finishes.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PersonalAvatarChangeActivity.this.loadAlbums();
        }
    };
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 3 carries the List<AlbumInfo> built by loadAlbums; other message codes are
            // ignored.
            if (msg.what == 3) {
                PersonalAvatarChangeActivity.this.remoteAlbums = (List<AlbumInfo>) msg.obj;
                if (PersonalAvatarChangeActivity.this.adapterItems != null) {
                    PersonalAvatarChangeActivity.this.adapterItems.clear();
                }
                // First grid cell is the camera entry
                PersonalAvatarChangeActivity.this.adapterItems.add(0, null);
                if (PersonalAvatarChangeActivity.this.remoteAlbums != null) {
                    PersonalAvatarChangeActivity.this.adapterItems.addAll(PersonalAvatarChangeActivity.this.remoteAlbums);
                }
                // The adapter is built once over adapterItems; later loads change that same list
                // in place and set the adapter again to refresh the grid.
                if (PersonalAvatarChangeActivity.this.adapter == null) {
                    PersonalAvatarChangeActivity.this.adapter = new AlbumListAdapter(PersonalAvatarChangeActivity.this, PersonalAvatarChangeActivity.this.adapterItems);
                }
                PersonalAvatarChangeActivity.this.wallpaperGrid.setAdapter(PersonalAvatarChangeActivity.this.adapter);
            }
        }
    };

    /**
     * Album query runs off the main thread; its list is handed to the UI thread by message 3.
     */
    public void loadAlbums() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the grid is only touched once the handler receives
                // the result on the main thread.
                List<AlbumInfo> albums = new AlbumLoader(PersonalAvatarChangeActivity.this).loadAlbums();
                PersonalAvatarChangeActivity.this.loadHandler.obtainMessage(3, albums).sendToTarget();
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The path is restored only when the static is empty, such as after the process was killed
        // while the camera was open; otherwise the live value is kept.
        if (savedInstanceState != null && avatarTempFile == null) {
            String avatarTempPath = savedInstanceState.getString("avatar_temp_path");
            if (avatarTempPath != null) {
                avatarTempFile = new File(avatarTempPath);
            }
        }
        setContentView(R.layout.activity_avatar_change);
        this.backButton = (ImageButton) findViewById(R.id.img_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PersonalAvatarChangeActivity.this.finish();
            }
        });
        this.wallpaperGrid = (GridView) findViewById(R.id.custom_wallpaper_layout);
        this.wallpaperGrid.setOnItemClickListener(new ItemClickListener());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MEDIA_EJECT");
        intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
        // Media broadcasts carry a file: URI, and a filter with no data scheme would not match
        // those intents.
        intentFilter.addDataScheme("file");
        ReceiverUtil.registerAppReceiver(this, this.mediaReceiver, intentFilter);
        this.appContext = getApplicationContext();
        this.permissionHost = this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the camera permission request from ItemClickListener; grantResults[0] == 0
        // means PERMISSION_GRANTED.
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == 0) {
            launchCamera();
        } else {
            Toast.makeText(this.appContext, R.string.toast_camera_permission, 0).show();
        }
    }

    private void launchCamera() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        Uri imageUri;
        // From API 24 a file: URI given to another app throws FileUriExposedException, so the
        // app's FileProvider hands out a content URI for the file instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File photoFile = getTempFile("_avator_temp.png");
            imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        } else {
            imageUri = Uri.fromFile(getTempFile("_avator_temp.png"));
        }
        // "output" is the capture target, so the camera writes the full image there;
        // onActivityResult reads that file instead of the returned data.
        intent.putExtra("output", imageUri);
        startActivityForResult(intent, 2);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only key code 4 (BACK) is handled here; it finishes the screen and consumes the event.
        if (keyCode != 4) {
            return false;
        }
        return closeAndConsume();
    }

    private boolean closeAndConsume() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration made in onCreate.
        unregisterReceiver(this.mediaReceiver);
        super.onDestroy();
    }

    private File getTempFile(String imageName) {
        File file;
        // The first call makes a name like <external storage>/<millis>_avator_temp.png; later
        // calls return that same file until deleteTempFile clears it.
        if ("_avator_temp.png".equals(imageName)) {
            if (avatarTempFile == null) {
                avatarTempFile = new File(Environment.getExternalStorageDirectory() + File.separator + System.currentTimeMillis() + imageName);
            }
            file = avatarTempFile;
        } else {
            // Any other name maps to a fixed path on external storage; an existing file there is
            // deleted first, so the caller starts with no file at that path.
            file = new File(Environment.getExternalStorageDirectory() + File.separator + imageName);
            if (file != null && file.exists()) {
                file.delete();
                file = new File(Environment.getExternalStorageDirectory() + File.separator + imageName);
            }
        }
        return file;
    }

    /**
     * Builds no new avatar file: for the avatar name it returns the current static value, which is
     * null if none has been set.
     */
    public static File fileFor(String imageName) {
        if ("_avator_temp.png".equals(imageName)) {
            return avatarTempFile;
        }
        return new File(Environment.getExternalStorageDirectory() + File.separator + imageName);
    }

    /**
     * Deletes any existing crop_temp.png and returns a File for the now-empty path.
     */
    public static File resetCropTempFile() {
        File drawCropTempFile = new File(Environment.getExternalStorageDirectory() + File.separator + "crop_temp.png");
        if (drawCropTempFile != null && drawCropTempFile.exists()) {
            drawCropTempFile.delete();
            drawCropTempFile = new File(Environment.getExternalStorageDirectory() + File.separator + "crop_temp.png");
        }
        return drawCropTempFile;
    }

    /**
     * The avatar case also clears the static, so the next getTempFile call makes a new timestamped
     * name.
     */
    public static void deleteTempFile(String tag) {
        if ("_avator_temp.png".equals(tag)) {
            if (avatarTempFile != null) {
                avatarTempFile.delete();
                avatarTempFile = null;
            }
            return;
        }
        File loadUriFile = new File(Environment.getExternalStorageDirectory() + File.separator + tag);
        if (loadUriFile != null && loadUriFile.exists()) {
            loadUriFile.delete();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the camera target if the activity is recreated while
        // the camera app is in front.
        if (avatarTempFile != null) {
            outState.putString("avatar_temp_path", avatarTempFile.getPath());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up photos added while the screen was in the background.
        loadAlbums();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is RESULT_OK, so cancelled camera, crop or picker results do nothing.
        if (resultCode == -1) {
            if (2 == requestCode) {
                Log.d("PersonalAvatarChange", "RESULT_CODE_FORM_CAMERA");
                // Relies on avatarTempFile set by launchCamera or restored in onCreate.
                startCrop(Uri.fromFile(fileFor("_avator_temp.png")));
            } else if (1 == requestCode || 3 == requestCode) {
                // Code 1 is the crop result and code 3 is the photo picker result; both are
                // returned to the caller as they are.
                Log.d("PersonalAvatarChange", "RESULT_CODE_FORM_PICTURE");
                setResult(-1, data);
                finish();
            }
        }
    }

    private void startCrop(Uri uri) {
        if (uri != null) {
            // Clears any earlier crop_temp.png so the crop writes to a fresh file.
            File bmpfile = getTempFile("crop_temp.png");
            Intent intent = new Intent(this, CropActivity4.class);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            // A 1:1 aspect with a 456 x 456 output gives a square avatar; with return-data false
            // the image comes back through the output file and not as an extra.
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 456);
            intent.putExtra("outputY", 456);
            intent.putExtra("scale", true);
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", false);
            intent.putExtra("output", Uri.fromFile(bmpfile));
            intent.putExtra("parent_tag", "PersonalAvatarChange");
            // Request code 1 sends the crop result to the pass-through branch of onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        private ItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the null camera cell; any other position is an album, found by the
            // same index in adapterItems.
            if (position != 0) {
                AlbumInfo albumInfo = PersonalAvatarChangeActivity.this.adapterItems.get(position);
                Intent photoIntent = new Intent(PersonalAvatarChangeActivity.this, PhotoPickActivity.class);
                photoIntent.putExtra("extra.wearable.smartband2.click.albumbuketiD", albumInfo.getBucketId());
                photoIntent.putExtra("extra.wearable.smartband2.click.albumname", albumInfo.getName());
                photoIntent.putExtra("parent_tag", "PersonalAvatarChange");
                PersonalAvatarChangeActivity.this.startActivityForResult(photoIntent, 3);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(PersonalAvatarChangeActivity.this.appContext, "android.permission.CAMERA") != 0) {
                    try {
                        // The user's answer comes back through onRequestPermissionsResult with
                        // request code 1.
                        ActivityCompat.requestPermissions(PersonalAvatarChangeActivity.this.permissionHost, new String[]{"android.permission.CAMERA"}, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PersonalAvatarChangeActivity.this.appContext, R.string.toast_camera_permission, 0).show();
                        // If the request throws, the app's system settings page opens so the
                        // permission can be granted by hand.
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.fromParts("package", PersonalAvatarChangeActivity.this.getPackageName(), null));
                        PersonalAvatarChangeActivity.this.startActivityForResult(intent, 1);
                    }
                    return;
                }
                PersonalAvatarChangeActivity.this.launchCamera();
            } else {
                PersonalAvatarChangeActivity.this.launchCamera();
            }
        }
    }
}
