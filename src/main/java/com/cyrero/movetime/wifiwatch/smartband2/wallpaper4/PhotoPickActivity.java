/*
 * Shows the images of one media-store album in a grid and sends the tapped image to a square crop
 * screen. onResume starts a LoadPicturesTask on a worker thread. The task queries the album by
 * bucket id and fills the pictures list while holding a lock on the activity. It then posts
 * messages to the main-thread handler, which copies pictures into the static pictureList that the
 * adapter reads and refreshes the grid. The volatile loading flag stops a second loader from
 * starting and also lets onDestroy stop a running one. When the crop screen returns with request
 * code 1, its result is passed to this activity's caller and the activity finishes.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper4;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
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
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop.CropActivity4;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickActivity extends BaseActivity{

    private Context context;
    private PictureAdapter adapter;
    private AsyncBitmapLoader imageLoader;
    /**
     * The LoadPicturesTask constructor sets this to true on the main thread before the worker
     * starts, so a quick second onResume already sees it. The loader clears it when done, and
     * onDestroy clears it to end the loop early.
     */
    private volatile boolean loading = false;
    private GridView gridView;
    /**
     * Static, so every instance of this activity shares it, and each new PictureAdapter replaces
     * it with an empty list. Only main-thread code changes it: onResume and the handler.
     */
    private static ArrayList<PictureItem> pictureList;
    /**
     * Kept in a field so the finally block of LoadPicturesTask can close it, whichever way the
     * query ended.
     */
    private Cursor cursor;
    private Uri tempUri;
    private String parentTag;
    private String albumBucketId;
    private String albumName;
    private ImageButton backButton;
    private TextView headerText;
    private final String[] projection = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media._ID,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DISPLAY_NAME
    };

    private Thread loaderThread;
    /**
     * Progress refreshes fire when the list reaches 1, 5, 10, 20 and 30 times this size, that is
     * at 100, 500, 1000, 2000 and 3000 pictures.
     */
    private final int batchSize = 100;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        context = getApplicationContext();
        parentTag = getIntent().getStringExtra("parent_tag");
        albumBucketId = getIntent().getStringExtra("extra.wearable.smartband2.click.albumbuketiD");
        albumName = getIntent().getStringExtra("extra.wearable.smartband2.click.albumname");
        // finish() only schedules the close, so the rest of onCreate still runs after it.
        if(albumBucketId == null){
            finish();
        }
        setContentView(R.layout.activity_photo_pick_layout);
        backButton = (ImageButton)findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerText = (TextView)findViewById(R.id.header_photo_pick);
        if(albumName!=null) {
            headerText.setText(albumName);
        }
        // show_back_key defaults to true, so callers must pass false to hide the back button.
        if(getIntent().getBooleanExtra("show_back_key",true)){
            backButton.setVisibility(View.VISIBLE);
        }else {
            backButton.setVisibility(View.INVISIBLE);
        }
        imageLoader = new AsyncBitmapLoader(context);
        gridView = (GridView) findViewById(R.id.pictureView);
        gridView.setOnItemClickListener(new PickItemClickListener());
        adapter = new PictureAdapter(context);
        gridView.setAdapter(adapter);
        // Fixed scratch file on external storage; onActivityResult hands it to the crop screen for
        // request code 2.
        tempUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/.temp.jpg"));
        Log.d("PhotoPickActivity", "onCreate tempAvatorFile = " + tempUri);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        if(!loading){
            if(pictureList!=null){
                pictureList.clear();
            }
            // Setting loading in the constructor here, rather than in run, marks the load as
            // started before the thread exists.
            loaderThread = new Thread(new LoadPicturesTask(true, albumBucketId));
            loaderThread.start();
            Logger.info("PhotoPickActivity", "onCreateView() LoadPictureThread start ...");
        }
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (imageLoader != null) imageLoader.clearCache();
        // With loading false, a running LoadPicturesTask leaves its loop after the current row.
        // Removing queued messages keeps the handler from touching the adapter once the activity
        // is destroyed.
        loading = false;
        handler.removeCallbacksAndMessages(null);
    }

    private class ViewHolder {
        ImageView image;
    }

    private class PickItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {
            // getItemAtPosition goes through the adapter's getItem, giving the picture's content
            // Uri, or null for an out-of-range position; both launch methods ignore null.
            Uri uri = (Uri) parent.getItemAtPosition(position);

            // The avatar flow gets a 456 by 456 crop written to a file; every other caller gets a
            // 400 by 400 crop with return-data set.
            if(parentTag!=null && parentTag.equals("PersonalAvatarChange")){
                launchAvatarCrop(uri);
            } else {
                launchCropWithData(uri);
            }
        }

    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 treats the image at tempUri as the picked picture and sends it to the
		// same crop flow a grid tap would use.
		if (2 == requestCode) {

            if(parentTag!=null && parentTag.equals("PersonalAvatarChange")){
                launchAvatarCrop(tempUri);
            } else {
                launchCropWithData(tempUri);
            }
		} else if (1 == requestCode) {
			// Request code 1 is the crop screen. Whatever it returned, a cancel code included,
			// goes straight back to whoever opened this picker.
			setResult(resultCode, data);
			finish();
		}
	}

	private void launchAvatarCrop(Uri uri){
		if(null != uri){
			
			// The square crop is directed to the file from
			// PersonalAvatarChangeActivity.resetCropTempFile through EXTRA_OUTPUT, with
			// return-data false, and tagged with this activity as parent.
			File mCropTmpFile = PersonalAvatarChangeActivity.resetCropTempFile();
            Intent crop = new Intent(PhotoPickActivity.this, CropActivity4.class);
            crop.setDataAndType(uri, "image/*");
            crop.putExtra("crop", "true");
            crop.putExtra("aspectX", 1);
            crop.putExtra("aspectY", 1);
            crop.putExtra("outputX", 456);
            crop.putExtra("outputY", 456);
            crop.putExtra("scale", true);
            crop.putExtra("noFaceDetection", true);
            crop.putExtra("return-data", false);
            crop.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCropTmpFile));
            crop.putExtra("parent_tag", "PhotoPickActivity");
            startActivityForResult(crop, 1);
            
		}
	}
	/**
	 * Requests a 400 by 400 square crop with return-data true and no output file, so only the
	 * result Intent that onActivityResult forwards can carry the crop.
	 */
	private void launchCropWithData(Uri uri){
        if(null != uri){

            Intent crop = new Intent(PhotoPickActivity.this, CropActivity4.class);
            crop.setDataAndType(uri, "image/*");
            crop.putExtra("crop", "true");
            crop.putExtra("aspectX", 1);
            crop.putExtra("aspectY", 1);
            crop.putExtra("outputX", 400);
            crop.putExtra("outputY", 400);
            crop.putExtra("noFaceDetection", true);
            crop.putExtra("return-data", true);
            startActivityForResult(crop, 1);
        }
    }

	private class PictureAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;

		public PictureAdapter(Context context) {

			this.context = context;
			// Replaces the static list, so the grid starts empty and any list left by an earlier
			// instance is dropped.
			pictureList = new ArrayList<PictureItem>();
			inflater = LayoutInflater.from(this.context);
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if(pictureList!=null) {
                return pictureList.size();
			} else {
                return 0;
			}
		}

		@Override
		public Object getItem(int position) {
            // The bounds check makes an out-of-range position return null instead of throwing.
            if(position>=0 && position <getCount()){
			    return pictureList.get(position).uri;
            }
            return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ImageView stored in their tag instead of searching the
			// layout again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.picture_info, null);
				holder.image = (ImageView) convertView.findViewById(R.id.pic_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

            ImageView imageView = holder.image;

			try{
				if(pictureList!=null && pictureList.size()>0 ){
                    // The loader receives the picture's content Uri and its media id. An index
                    // past the current list is caught below, and the row is returned without a new
                    // image.
                    imageLoader.loadBitmap(imageView, pictureList.get(position).uri ,
                            pictureList.get(position).pictureId,
                            2);
                }

            }catch(IndexOutOfBoundsException e){
				e.printStackTrace();
			}

			return convertView;
		}
		
	}

	/**
	 * One grid entry: the content Uri built from the image's media id, plus that id.
	 */
	private class PictureItem {
		Uri uri;
		int pictureId;
	}

	class LoadPicturesTask implements Runnable {
		private String bucketId;
		public LoadPicturesTask(boolean b, String bucketId){
			loading = b;
			this.bucketId = bucketId;
		}

		@Override
		public void run() {
			String selection = null;
			// Without a bucket id nothing is queried. Message 2 then clears the grid only if no
			// earlier load has created pictures.
			if(bucketId!=null){
				selection = MediaStore.Images.Media.BUCKET_ID + "=?";
			}
			if(selection==null){
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
				return;
			}
            boolean empty = true;
			try {
				// Selects the images in the given bucket, with the newest datetaken first.
				cursor = getContentResolver()
						.query(Media.EXTERNAL_CONTENT_URI,
                                projection,
                                selection,
                                new String[]{bucketId},
								"datetaken desc");
				// This return still passes through the finally block, which closes nothing here
				// but may also send message 1 or 2.
				if (null == cursor) {
					Message msg = handler.obtainMessage();
					msg.what = 2;
					handler.sendMessage(msg);
					Logger.info("PhotoPickActivity", "LoadPictureThread ...mCursor===null");
					return;
				} 
				Logger.info("PhotoPickActivity", "LoadPictureThread -> Picture number =  " + cursor.getCount());

                // The handler reads pictures under the same lock, so creating or clearing it is
                // done under that lock too.
                synchronized (PhotoPickActivity.this) {
                    if(pictures == null){
                        pictures = new ArrayList<PictureItem>();
                    }
                    else {
                        pictures.clear();
                    }
                }

                // An empty result leaves loading false, so the loop is skipped and the finally
                // block sends message 2.
                if(cursor.moveToFirst()){
                    loading = true;
                } else{
                    loading = false;
                }

				// loading doubles as the stop signal: when onDestroy sets it to false, the loop
				// ends after the current row.
				while (loading) {
					Logger.info("PhotoPickActivity", "LoadPictureThread is Running ...");
					
						PictureItem picture = new PictureItem();
						int columnIndex = cursor.getColumnIndexOrThrow(Media.DATA);
						columnIndex = cursor.getColumnIndexOrThrow(Media.TITLE);
						columnIndex = cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME);
						// Only the last lookup, _ID, is kept. The earlier calls just throw if the
						// DATA, TITLE or DISPLAY_NAME column is absent.
						columnIndex = cursor.getColumnIndexOrThrow(Media._ID);
						int i = cursor.getInt(columnIndex);

						
						String pictAsyncBitmapLoaderurePath = cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA));
						Logger.debug("PhotoPickActivity", "LoadPhotoThread() -> This is pictAsyncBitmapLoaderurePath  = " + pictAsyncBitmapLoaderurePath);
						picture.uri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "" + i);
						Logger.debug("PhotoPickActivity", "LoadPhotoThread() -> Picture Uri  = " + picture.uri);
						picture.pictureId = i;
						synchronized (PhotoPickActivity.this) {
							pictures.add(picture);
						}
						// send message to update UI
						if (pictures.size() == batchSize
								|| pictures.size() == batchSize * 5
								|| pictures.size() == batchSize * 10
								|| pictures.size() == batchSize * 20
								|| pictures.size() == batchSize * 30) {
							Message msg = handler.obtainMessage();
							msg.what = 1;
						    // removeMessages drops an earlier refresh the handler has not handled
						    // yet, so only the newest snapshot is copied. For example, 250
						    // pictures give one refresh at 100 and a final one from the finally
						    // block.
						    handler.removeMessages(1);
							handler.sendMessageDelayed(msg, 0);
							empty = false;
						}
						
					if(!cursor.moveToNext()){
						loading = false;
					}
					
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} finally{
				// finally also runs after the early return and after a caught exception, so the
				// cursor is closed and loading cleared on every exit.
				loading = false;
				if (null != cursor) {
					cursor.close();
				}
				// Any non-empty result gets a final refresh with the full list. empty stays true,
				// and message 2 is sent, only when nothing was loaded.
				if(pictures != null && pictures.size()>0){
					Message msg = handler.obtainMessage();
					msg.what = 1;
					handler.removeMessages(1);
					handler.sendMessage(msg);
					empty = false;
				}
                if(empty){
					Message msg = handler.obtainMessage();
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
			
		}
	}

    /**
     * Worker-side list: LoadPicturesTask fills it and the handler reads it, both under the
     * activity lock.
     */
    private ArrayList<PictureItem> pictures;
	/**
	 * Created on the main thread along with the activity, so messages are handled there and
	 * adapter changes happen on the UI thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1:					
					synchronized (PhotoPickActivity.this) {
						if(pictures!=null){
							// Copies the worker's snapshot into the adapter's list. Once loading
							// has ended, the copy is final, so the worker list is emptied.
							pictureList.clear();
							pictureList.addAll(pictures);
							if(!loading){
								pictures.clear();
							}
							adapter.notifyDataSetChanged();
						}
					}
					break;
				case 2:
					// Clears the grid only when no load has ever created pictures; otherwise
					// message 2 leaves the grid as it is.
					if(pictures==null){
						pictureList.clear();
						adapter.notifyDataSetChanged();
					}
					break;
			}
		}

	};



}
