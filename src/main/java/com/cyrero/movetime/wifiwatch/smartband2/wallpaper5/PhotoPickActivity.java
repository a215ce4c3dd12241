/*
 * Shows a grid of thumbnails for the images in one media album, whose bucket id comes in the
 * launching intent, and sends the tapped image to a square crop screen whose result is passed back
 * to the caller. onResume starts LoadPhotosTask on a background thread. It queries the MediaStore
 * for that bucket and fills mPictureItems, then posts handler messages. Message 1 copies
 * mPictureItems into the static mPictureInDirectory that PictureAdapter reads and refreshes the
 * grid; message 2 empties the grid when nothing was loaded. The volatile loading flag keeps
 * onResume from starting a second load and lets onDestroy stop a running one.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper5;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.AsyncBitmapLoader;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop.CropActivity5;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickActivity extends BaseActivity {
    private AsyncBitmapLoader mAsyncBitmapLoader;
    private GridView mGridView = null;
    private ArrayList<PhotoItem> mPictureItems;
    /**
     * Static, so it is shared by every instance; each PictureAdapter constructor replaces it, and
     * handler message 1 refills it on the main thread.
     */
    private static ArrayList<PhotoItem> mPictureInDirectory;
    private PictureAdapter mAdapter = null;
    private Context mContext;
    // Temporary image file URI
    private Uri mTempAvatarUri;
    private String mAlbumBucketId;
    private String mAlbumName;
    private TextView mHeadTextView;
    private ImageButton mBackKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();

        mAlbumBucketId = this.getIntent().getStringExtra( "extra.wearable.smartband2.click.albumbuketiD");
        mAlbumName = this.getIntent().getStringExtra( "extra.wearable.smartband2.click.albumname");
        // finish() does not return from onCreate, so the views are still set up; the load task
        // then sees a null bucket and only posts message 2.
        if( mAlbumBucketId == null) {
            finish();
        }


        setContentView(R.layout.activity_photo_pick_layout);

        mBackKey = (ImageButton)findViewById(R.id.back_button);
        mBackKey.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Result code 1 is the same value onActivityResult here treats as going back, so a
                // caller using that convention can tell a back press from a picked image.
                PhotoPickActivity.this.setResult(1,data);
                PhotoPickActivity.this.finish();
            }

        });

        mHeadTextView = (TextView)findViewById(R.id.header_photo_pick);
        if( mAlbumName != null) {
            mHeadTextView.setText(mAlbumName);
        }

        // The back button stays visible unless the caller passes show_back_key as false; INVISIBLE
        // keeps its space in the layout.
        if(this.getIntent().getBooleanExtra("show_back_key", true)){
            mBackKey.setVisibility(View.VISIBLE);
        }else{
            mBackKey.setVisibility(View.INVISIBLE);
        }


        mAsyncBitmapLoader = new AsyncBitmapLoader(mContext);


        mGridView = (GridView) this.findViewById(R.id.pictureView);
        mGridView.setOnItemClickListener(new ItemClickListener());

        mAdapter = new PictureAdapter(mContext);
        mGridView.setAdapter(mAdapter);

        File tempFile = null;
        tempFile = new File(Environment.getExternalStorageDirectory().getPath() + "/.temp.jpg");
        mTempAvatarUri = Uri.fromFile(tempFile);
        Log.d("PhotoPickActivity", "onCreate tempAvatorFile = " + mTempAvatarUri);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // A load starts on each resume unless one is still running; the shared list is cleared
        // first, but the grid only redraws when a handler message arrives.
        if(!loading) {
            if(mPictureInDirectory != null) {
                mPictureInDirectory.clear();
            }
            // The LoadPhotosTask constructor sets loading to true here on the main thread, before
            // start(), so a quick second onResume sees it and starts no second thread.
            loadPictureThread = new Thread(new LoadPhotosTask(true, mAlbumBucketId));
            loadPictureThread.start();
            Logger.debug("PhotoPickActivity", "onCreateView() LoadPictureThread start ...");
        }


        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mAsyncBitmapLoader != null) {
            mAsyncBitmapLoader.clearCache();
        }
        // Clearing loading makes the loader loop break after its current row, and removing all
        // handler messages keeps queued updates from reaching the adapter after destroy.
        loading = false;
        handler.removeCallbacksAndMessages(null);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 means the user went back from the crop screen
        if (resultCode == 1) {
            return;
        }
        // Request code 1 is the crop started by startCrop; any other result code is forwarded
        // unchanged with its data, and this screen closes.
        switch (requestCode) {
            case 1:
                   this.setResult(resultCode, data);
                   finish();
        }
    }

    private void startCrop(Uri uri) {
        if (uri == null)
            return;
        // The crop request asks for a 1:1 aspect, 400 by 400 output, no face detection and
        // return-data true; request code 1 routes the answer to onActivityResult.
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


    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // getItemAtPosition returns the adapter's getItem value, the row's Uri, or null
            // outside the list, which startCrop ignores.
            Uri picUri = (Uri) parent.getItemAtPosition(position);
            startCrop(picUri);


        }
    }

    // Data of Photo
    private class PhotoItem {
        /**
         * Both fields come from the same MediaStore _ID; the bitmap loader receives the uri
         * together with the id.
         */
        Uri uri;
        int id;
    }

    // Adapter for AsyncLoad -- Display picture thumbnails
    private class PictureAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        public PictureAdapter(Context c) {
            mContext = c;
            // Building an adapter replaces the static list, so a list left by an earlier instance
            // is not displayed.
            mPictureInDirectory = new ArrayList<PhotoItem>();

            mInflater = LayoutInflater.from(mContext);
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            if (mPictureInDirectory != null) {
                return mPictureInDirectory.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int pos) {
            // Positions outside 0 to getCount()-1 give null rather than throwing.
            if(pos >= 0 && pos < getCount())
                return mPictureInDirectory.get(pos).uri;
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoPickActivity.ViewHolder holder = null;
            // A recycled cell reuses the holder stored in its tag, so findViewById runs only when
            // a cell is first inflated.
            if (convertView == null) {
                holder = new PhotoPickActivity.ViewHolder();
                convertView = mInflater.inflate(R.layout.picture_info, null);

                holder.thumbnail = (ImageView)convertView.findViewById(R.id.pic_img);

                convertView.setTag(holder);
            } else {
                holder = (PhotoPickActivity.ViewHolder)convertView.getTag();
            }

            ImageView thumbnail = holder.thumbnail;
            try{
                // If the list shrinks before this cell is drawn, get(position) throws; the
                // exception is caught and logged, and the cell keeps its previous image.
                if(mPictureInDirectory != null && mPictureInDirectory.size() > 0) {
                    mAsyncBitmapLoader.loadBitmap(thumbnail, mPictureInDirectory.get(position).uri, mPictureInDirectory.get(position).id, 2);
                }
            }catch(IndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Volatile because it is written on the main thread (onDestroy, the task constructor) and read
     * in the loader thread's loop.
     */
    private volatile boolean loading = false;
    private class ViewHolder {
        ImageView thumbnail;
    }

    private Cursor mCursor;

    private String[] proj_photo = { MediaStore.Images.Media.DATA, // 0
            MediaStore.Images.Media._ID, // 1
            MediaStore.Images.Media.TITLE, // 2
            MediaStore.Images.Media.DISPLAY_NAME}; // 3

    // Item count step at which partial results are pushed to the grid (x1, x5, x10, x20, x30)
    private int dbPageSize = 100;

    /**
     * Runs on loadPictureThread; it only fills mPictureItems and talks to the UI through handler
     * messages.
     */
    class LoadPhotosTask implements Runnable {
        private String bucketID = null;

        public LoadPhotosTask(boolean load, String bucketID) {
            loading = load;
            this.bucketID = bucketID;
        }

        @Override
        public void run() {
            String selectionClause = null;
            String[] selectionArgs = null;
            if(bucketID != null) {
                selectionClause = "bucket_id=?";
                selectionArgs = new String[] { bucketID };
            }

            // Without a bucket id no query is made; message 2 clears the grid if no list was ever
            // built.
            if(selectionClause == null) {
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
                return;
            }

            boolean needStopRefreshIcon = true;
            try {
                // Newest images come first because the rows are ordered by DATE_TAKEN descending.
                mCursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj_photo,
                        selectionClause, selectionArgs, MediaStore.Images.Media.DATE_TAKEN + " desc");
                if (null == mCursor) {
                    Message msg = handler.obtainMessage();
                    msg.what = 2;
                    handler.sendMessage(msg);
                    Logger.debug("PhotoPickActivity", "LoadPictureThread ...mCursor===null");
                    return;
                }

                Logger.debug("PhotoPickActivity",
                        "LoadPictureThread -> Picture number =  " + mCursor.getCount() );

                // mPictureItems is reused between runs and cleared under its own lock, because the
                // handler copies it under that same lock.
                if (mPictureItems == null) {
                    mPictureItems = new ArrayList<PhotoItem>();
                } else {
                    synchronized (mPictureItems) {
                        mPictureItems.clear();
                    }
                }

                if (mCursor.moveToFirst()) {
                    loading = true;
                    needStopRefreshIcon = true;
                    while (true) {
                        Logger.debug("PhotoPickActivity", "LoadPictureThread is Running ...");
                        PhotoItem pItem = new PhotoItem();
                        int dataColumnIndex = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        int titleColumnIndex = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
                        int displayNmaeColumnIndex = mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                        // Despite its name this holds the row's _ID value, not a column index.
                        int idColumnIndex = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));

                        Logger.verbose("PhotoPickActivity", "LoadPhotoThread() -> " + "This is pictAsyncBitmapLoaderurePath "
                                + " = " + mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));

                        pItem.uri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), String.valueOf(idColumnIndex));
                        Logger.verbose("PhotoPickActivity", "LoadPhotoThread() -> " + "Picture Uri " + " = " + pItem.uri);
                        pItem.id = idColumnIndex;

                        synchronized (mPictureItems) {
                            mPictureItems.add(pItem);
                        }
                        // With dbPageSize at 100, partial results are pushed at 100, 500, 1000,
                        // 2000 and 3000 items; removeMessages(1) drops an undelivered earlier
                        // update, since each update copies the whole list anyway.
                        if(mPictureItems.size() == dbPageSize || mPictureItems.size() == dbPageSize*5
                                || mPictureItems.size() == dbPageSize*10 || mPictureItems.size() == dbPageSize*20
                                || mPictureItems.size() == dbPageSize*30) {
                            Message msg = handler.obtainMessage();
                            msg.what = 1;
                            handler.removeMessages(1);
                            handler.sendMessageDelayed(msg,0);
                            needStopRefreshIcon = false;
                        }
                        // The loop ends at the last row, or after this row once loading has been
                        // cleared.
                        if (!mCursor.moveToNext()) {
                            break;
                        }
                        if (!loading) {
                            break;
                        }
                    }

                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit path: the flag is cleared and the cursor closed; a final
                // message 1 delivers the full list if any item was found, and otherwise message 2
                // is sent unless a partial update already went out.
                loading = false;
                Message msg = null;
                if(mCursor != null)
                    mCursor.close();
                if(mPictureItems != null && mPictureItems.size() > 0) {
                    needStopRefreshIcon = false;
                    msg = handler.obtainMessage();
                    msg.what = 1;
                    handler.removeMessages(1);
                    handler.sendMessage(msg);
                }
                if(needStopRefreshIcon) {
                    msg = handler.obtainMessage();
                    msg.what = 2;
                    handler.sendMessage(msg);
                }
            }
        }
    }




    // Load picture data from database thread
    private Thread loadPictureThread;

    /**
     * Created in a field initializer while the activity is built on the main thread, so it is
     * bound to the main looper, and the adapter is only touched there.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // new picture items loaded
                    if (mPictureItems != null) {
                        synchronized (mPictureItems) {
                            mPictureInDirectory.clear();
                            mPictureInDirectory.addAll(mPictureItems);
                            // mPictureItems is emptied only once loading has ended, so later
                            // partial copies during a load still see every item added so far.
                            if (!loading) {
                                mPictureItems.clear();
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    // mPictureItems is still null only if no run got past the query, so only then
                    // is the grid emptied.
                    if (mPictureItems == null) {
                        // if no picture found
                        mPictureInDirectory.clear();
                        mAdapter.notifyDataSetChanged();
                    }

                    break;
            }
        }
    };
}
