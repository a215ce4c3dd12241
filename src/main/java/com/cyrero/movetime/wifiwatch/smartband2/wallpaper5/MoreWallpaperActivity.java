/*
 * Lets the user pick a new wallpaper source from a grid that holds a camera item followed by the
 * photo albums. Albums load on a background thread and reach the UI through loadHandler, and
 * loading repeats on each resume and on each media mount, eject or scan broadcast. The camera
 * writes to a temporary file that then goes to CropActivity5. The cropped result, or a photo
 * chosen in PhotoPickActivity, is handed back to the caller with RESULT_OK, and this screen
 * closes.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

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
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.AlbumInfo;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.AlbumListAdapter;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.AlbumLoader;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop.CropActivity5;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MoreWallpaperActivity extends BaseActivity {

    private ImageButton backButton;
    private GridView wallpaperGrid;
    private List<AlbumInfo> loadedWallpapers = null;
    private List<AlbumInfo> adapterList = new ArrayList<AlbumInfo>();
    private Uri cameraUri;
    private File tempFile;
    private AlbumListAdapter wallpaperAdapter = null;
    /**
     * Message code that marks a finished album load.
     */
    private final int loadDoneWhat = 3;
    /**
     * Set in onDestroy so a load that finishes later frees its bitmaps instead of filling the
     * grid.
     */
    private boolean destroyed = false;

    /**
     * Each call starts a new thread, so loads from onResume and the media receiver can overlap;
     * each result replaces loadedWallpapers when it arrives.
     */
    public void loadWallpapers() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AlbumLoader loader = new AlbumLoader(MoreWallpaperActivity.this);
                List<AlbumInfo> albums = loader.loadAlbums();
                loadHandler.obtainMessage(loadDoneWhat, albums).sendToTarget();
            }
        }).start();
    }

    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == loadDoneWhat) {
                @SuppressWarnings("unchecked")
                List<AlbumInfo> albums = (List<AlbumInfo>) msg.obj;
                // Stored before the destroyed check so that recycleBitmaps frees this load's
                // bitmaps.
                loadedWallpapers = albums;
                if (destroyed) {
                    recycleBitmaps();
                    return;
                }
                if (adapterList != null) {
                    adapterList.clear();
                }
                // first grid entry is the camera item
                adapterList.add(0, null);
                if (loadedWallpapers != null) {
                    adapterList.addAll(loadedWallpapers);
                }
                // The adapter keeps a reference to adapterList, which is refilled in place on each
                // load, so one adapter serves every reload.
                if (wallpaperAdapter == null) {
                    wallpaperAdapter = new AlbumListAdapter(MoreWallpaperActivity.this, adapterList);
                }
                wallpaperGrid.setAdapter(wallpaperAdapter);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_wallpaper);
        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        wallpaperGrid = (GridView) findViewById(R.id.more_wallpaper_layout);
        wallpaperGrid.setOnItemClickListener(new WallpaperItemClickListener());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Media broadcasts carry a file: data URI, and a filter with actions but no data scheme
        // would not match them.
        intentFilter.addDataScheme("file");
        ReceiverUtil.registerAppReceiver(this, mediaReceiver, intentFilter);
        // The name uses the current time in milliseconds, and the file is deleted in onDestroy.
        tempFile = new File(Environment.getExternalStorageDirectory().getPath(),
                System.currentTimeMillis() + ".temp.jpg");
        cameraUri = Uri.fromFile(tempFile);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        recycleBitmaps();
        if (tempFile != null) {
            tempFile.delete();
        }
        unregisterReceiver(mediaReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WifiWatchApp.sendUpdateBroadcast(this);
        loadWallpapers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 is ignored; 0, the value of RESULT_CANCELED, closes this screen as well.
        if (resultCode == 1) {
            return;
        }
        if (resultCode == 0) {
            finish();
            return;
        }
        // Request 2 is the camera, whose photo goes on to cropping; 1 is the crop and 3 the album
        // picker, and their data is passed straight back to the caller.
        if (2 == requestCode) {
            Log.i("MoreWallpaperActivity", "RESULT_CODE_FORM_CAMERA" + cameraUri);
            cropImage(cameraUri);
        } else if (1 == requestCode || 3 == requestCode) {
            Log.d("MoreWallpaperActivity", "RESULT_CODE_FORM_PICTURE");
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Bitmaps that are already recycled are skipped; the rest are recycled and cleared so the
     * album no longer holds them.
     */
    public void recycleBitmaps() {
        if (loadedWallpapers != null) {
            for (AlbumInfo album : loadedWallpapers) {
                if (album.getBitmap() != null && !album.getBitmap().isRecycled()) {
                    album.getBitmap().recycle();
                    album.setBitmap(null);
                }
            }
        }
    }

    /**
     * The extras ask for a square 400 by 400 crop returned as data, and the result comes back as
     * request 1. A null uri starts nothing.
     */
    private void cropImage(Uri uri) {
        if (uri != null) {
            Intent intent = new Intent(this, CropActivity5.class);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 400);
            intent.putExtra("outputY", 400);
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 1);
        }
    }

    private class WallpaperItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the null camera entry added by loadHandler; other positions are
            // albums, offset by one from loadedWallpapers.
            if (position == 0) {
                Intent intentP = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri mCurrentPhotoUri;
                // From Android N, a file: URI given to another app throws FileUriExposedException,
                // so the app's file provider hands the camera the file to write. cameraUri still
                // names the same file for cropping.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mCurrentPhotoUri = FileProvider.getUriForFile(MoreWallpaperActivity.this,
                            getPackageName() + ".fileprovider", tempFile);
                    intentP.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    mCurrentPhotoUri = cameraUri;
                }
                intentP.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentPhotoUri);
                startActivityForResult(intentP, 2);
            } else {
                AlbumInfo albumInfo = adapterList.get(position);
                Intent intent = new Intent(MoreWallpaperActivity.this, PhotoPickActivity.class);
                // The album's bucket id and name tell PhotoPickActivity which album to show; its
                // result arrives as request 3.
                intent.putExtra("extra.wearable.smartband2.click.albumbuketiD", albumInfo.getBucketId());
                intent.putExtra("extra.wearable.smartband2.click.albumname", albumInfo.getName());
                startActivityForResult(intent, 3);
            }
        }
    }
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching media change reloads the album list.
            loadWallpapers();
        }
    };
}
