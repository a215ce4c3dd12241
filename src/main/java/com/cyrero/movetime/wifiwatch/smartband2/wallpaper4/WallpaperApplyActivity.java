/*
 * Shows the cropped wallpaper from the "data" extra behind three watch-face overlays in a Gallery,
 * and sends it to the watch when the user applies it. The chosen page sets selectedIndex, from 1
 * to 3. Applying either starts the transfer through WallpaperClientManager with a progress dialog
 * or, when the reported BLE state is not 12, shows a waiting dialog with a 20 second Timer whose
 * expiry leads through the Handler to the failure dialog. The BroadcastReceiver drives the rest:
 * progress, success (store the wallpaper, send the face index, finish), failure and connection
 * changes. The receiver is registered in onCreate and unregistered, with the timer cancelled, in
 * onDestroy.
 */
package com.cyrero.movetime.wifiwatch.smartband2.wallpaper4;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.WallpaperProgressDialog;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpaperApplyActivity extends BaseActivity {
	private ImageButton backButton;
	private Bitmap cropBitmap;
	private Gallery gallery;
	private LayoutInflater inflater;
	private List<View> pageViews;
	private View pageView;
	private TextView tipText;
	private Button applyButton;
	private Button cancelButton;
	private ImageView paperImage;
	private ImageView bgMask;
	private ImageView highlight;
	private int selectedIndex;
	private WallpaperProgressDialog progressDialog;
	private AlertDialog failDialog;

	/**
	 * Encoded form of cropBitmap, filled in setupViews and sent on each apply or retry.
	 */
	byte[] wallpaperBytes;

	int[] whiteIcons = new int[] { R.drawable.ic_watchface1_white, R.drawable.ic_watchface2_white,
			R.drawable.ic_watchface3_white};

	int[] blackIcons = new int[] { R.drawable.ic_watchface1_black, R.drawable.ic_watchface2_black,
			R.drawable.ic_watchface3_black };

	/**
	 * One overlay per face, in page order; its length sets how many pages buildPages creates.
	 */
	int[] wallpaperIcons = new int[] { R.drawable.ic_watchface1_wallpaper, R.drawable.ic_watchface2_wallpaper,
			R.drawable.ic_watchface3_wallpaper };
	
	/**
	 * Face names in page order; the tip text shows the entry for the selected page.
	 */
	int[] nameStrings = new int[] { R.string.wallpaper_watchface_name_classic, 
			R.string.wallpaper_watchface_name_minimalistic, R.string.wallpaper_watchface_name_digital };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpaper4_apply);
		backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Callers can pass show_back_key false to hide the back button; INVISIBLE keeps its space
		// in the layout.
		boolean showBackKey = getIntent().getBooleanExtra("show_back_key", true);
		if(showBackKey) {
			backButton.setVisibility(View.VISIBLE);
		} else {
			backButton.setVisibility(View.INVISIBLE);
		}
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// setupViews must run before the adapter is built, because it fills pageViews.
		this.setupViews();
		
		 gallery = (Gallery) findViewById(R.id.viewPager);
		 gallery.setAdapter(new WatchFacePagerAdapter(this, pageViews)); 
	        
	        // Stored face keys count from 1 and gallery positions from 0, so key 2 selects
	        // position 1, and selectedIndex becomes 2 again.
	        int faceKey = WatchSettings.getInstance(this).getWatchFaceKey();
	        gallery.setSelection(faceKey - 1);
	        tipText = (TextView) findViewById(R.id.face_tip);
	        selectedIndex = gallery.getSelectedItemPosition() + 1;
	        tipText.setText(this.getResources().getString(nameStrings[0]));    
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions are reduced modulo 3 to the three pages, so position 4 gives index 1.
				// The matching page gets the selected mask and the others the unselected one, and
				// selectedIndex is stored counting from 1 for sending to the watch.
				int index = position % 3;
				for (int i = 0; i < 3; i++) {
					highlight = (ImageView) pageViews.get(i).findViewById(R.id.wathface_highlight);
					bgMask = (ImageView) pageViews.get(i).findViewById(R.id.bg_mask);
					if(index == i) {
						highlight.setVisibility(View.GONE);
						bgMask.setImageResource(R.drawable.bg_mask_sel);
					} else {
						highlight.setVisibility(View.GONE);
						bgMask.setImageResource(R.drawable.bg_mask_unsel);
					}
	            }
				selectedIndex = index + 1;
				tipText.setText(WallpaperApplyActivity.this.getResources().getString(nameStrings[index]));
			}


			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });

		// Listens for transfer progress, success and failure from the wallpaper client, plus BLE
		// connection changes.
		IntentFilter filter = new IntentFilter();

		filter.addAction("action.wearable.smartband2.wallpaper.Progress");
		filter.addAction("action.wearable.smartband2.wallpaper.SetSuccess");
		filter.addAction("action.wearable.smartband2.wallpaper.setFiled");
		filter.addAction("action.wearable.smartband2.wallpaperColor.SetSuccess");
		filter.addAction("action.wearable.smartband2.wallpaperColor.setFiled");

		filter.addAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);

		ReceiverUtil.registerAppReceiver(this, receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops a pending timeout from posting to the handler after the
		// activity is gone.
		unregisterReceiver(receiver);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void setupViews() {
		// The cropped image arrives as a Parcelable Bitmap under "data".
		cropBitmap = (Bitmap) this.getIntent().getParcelableExtra("data");

		failDialog = createFailDialog(WallpaperApplyActivity.this);


		disconnectDialog = createProgressDialog(WallpaperApplyActivity.this);
		
		// Closing the waiting dialog, whether by timeout, reconnection or the user, cancels the 20
		// second timer.
		this.disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				 if (timer != null) {
					 timer.cancel();
					 timer = null;
				}
			}
		});
		cancelButton = (Button) this.findViewById(R.id.cancel_wallpaper);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		applyButton = (Button) this.findViewById(R.id.apply_wallpaper);
		
		applyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Resources resouce = WallpaperApplyActivity.this.getResources();
				// A BLE state of 12 starts the transfer at once; otherwise the waiting dialog
				// shows and a timer posts timeoutMessage after 20000 ms. The progress dialog is
				// created once with a maximum of 100 and reused until success or failure clears
				// it.
				if(BtStateManager.getInstance().getBleState() == 12 ) {
					WallpaperClientManager.getInstance(WallpaperApplyActivity.this).sendWallpaper(wallpaperBytes);
					if(progressDialog == null) {
						progressDialog = WallpaperProgressDialog.create(WallpaperApplyActivity.this);
						progressDialog.setTipText(resouce.getString(R.string.smartband_setting_wallpaper_applying_to_watch));
						progressDialog.setMaxProgress(100);
					}
					progressDialog.show();
				} else {
					disconnectDialog.show();
					// new Timer(true) runs on a daemon thread; its task only posts a message, so
					// the dialog changes happen on the handler's thread.
					timer = new Timer(true);
					TimerTask tast = new TimerTask() {

						public void run() {
							handler.sendEmptyMessage(timeoutMessage);
						}
					};
					timer.schedule(tast, 20 * 1000);	
				}
			}
		});

		Log.d("WallpaperApplyActivity", "mCropWallpaperBitmap:" + cropBitmap);

		if (cropBitmap != null) {
			// The bytes are computed once here and reused by the apply and retry paths.
			wallpaperBytes = WallpaperClientManager.bitmapToBytes(cropBitmap);
			Log.i("mys", "mWallpaperByte.length:" + (wallpaperBytes.length / 1024));
			buildPages(cropBitmap);
		}
	}

	
	/**
	 * Builds one page per entry in wallpaperIcons. Each page shows the same arc-masked wallpaper
	 * as its background with that face's icon on top, and the first page starts with the selected
	 * mask.
	 */
	private void buildPages(Bitmap faceBitmap) {

		pageViews = new ArrayList<View>();
		// One drawable serves as the background of every page.
		BitmapDrawable integrateBitmapDrawable = (BitmapDrawable) BitmapLoader.toRoundDrawable(faceBitmap);
		pageView = inflater.inflate(R.layout.view_pager_layout, null);
		paperImage = (ImageView) pageView.findViewById(R.id.paper_image);
		for (int i = 0; i < wallpaperIcons.length; i++) {
			pageView = inflater.inflate(R.layout.view_pager_layout, null);
			paperImage = (ImageView) pageView.findViewById(R.id.paper_image);
			if(i == 0) {
				highlight = (ImageView) pageView.findViewById(R.id.wathface_highlight);
				bgMask = (ImageView) pageView.findViewById(R.id.bg_mask);
				highlight.setVisibility(View.GONE);
				bgMask.setImageResource(R.drawable.bg_mask_sel);
			}
			paperImage.setBackgroundDrawable(integrateBitmapDrawable);
			paperImage.setImageResource(wallpaperIcons[i]);
			pageViews.add(pageView);
		}
	}

	/**
	 * The retry button repeats the apply-button logic with the same wallpaperBytes; the cancel
	 * button only closes the dialog.
	 */
	private AlertDialog createFailDialog(Context context){

	       AlertDialog dialog = new AlertDialog.Builder(context)
				.setMessage(context.getResources().getString(R.string.smartband_setting_wallpaper_apply_filed))
				.setPositiveButton(R.string.smartband_setting_wallpaper_dialog_filed_again,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Resources resouce = WallpaperApplyActivity.this.getResources();
								if(BtStateManager.getInstance().getBleState() == 12 ) {
									WallpaperClientManager.getInstance(WallpaperApplyActivity.this).sendWallpaper(wallpaperBytes);
									if(progressDialog == null) {
										progressDialog = WallpaperProgressDialog.create(WallpaperApplyActivity.this);
										progressDialog.setTipText(resouce.getString(R.string.smartband_setting_wallpaper_apply_to_watch));
										progressDialog.setMaxProgress(100);
									}
									progressDialog.show();
								} else {
									disconnectDialog.show();
									timer = new Timer(true);
									TimerTask tast = new TimerTask() {

										public void run() {
											handler.sendEmptyMessage(timeoutMessage);
										}
									};
									timer.schedule(tast, 20 * 1000);
								}
							}
						})
				.setNegativeButton(R.string.smartband_setting_wallpaper_dialog_filed_cancle,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();

		return dialog;
	}
	private Timer timer;

	/**
	 * Message code the timer posts when waiting for the connection runs out.
	 */
	private final int timeoutMessage = 5;

	/**
	 * Created while the activity is constructed, so it handles messages on the main thread; on
	 * timeout it swaps the waiting dialog for the failure dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == timeoutMessage) {
				disconnectDialog.dismiss();
				failDialog.show();
			}
			super.handleMessage(msg);
		}
	};


	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("WallpaperApplyActivity", "BroadcastReceiver:" + intent);
			if ("action.wearable.smartband2.wallpaper.Progress".equals(action)) {
				// Progress defaults to 0 when the extra is missing, and is ignored if no progress
				// dialog exists.
				int progress = intent.getIntExtra("extra.wearable.smartband2.wallpaper.command", 0x00);
				if (progressDialog != null) {
					progressDialog.setProgress(progress);
				}
			} else if ("action.wearable.smartband2.wallpaper.SetSuccess".equals(action)) {
				// On success the previous selection is cleared and this wallpaper is stored, then
				// the selected face index is sent as a single byte; the third page, for example,
				// sends 3.
				ContentResolver resolver = getContentResolver();
				WallpaperClientManager.clearSelected(resolver);
				WallpaperClientManager.insertWallpaper(resolver, WallpaperClientManager.bitmapToBytes(cropBitmap), 1, 3);
				byte faceIndex = (byte) selectedIndex;
				ByteBuffer buffer = ByteBuffer.allocate(1);
				buffer.put(faceIndex);
				WallpaperClientManager.getInstance(WallpaperApplyActivity.this).sendWatchData(buffer.array());
				if (progressDialog != null) {
					progressDialog.dismiss();
					// Nulling the dialog makes the next apply create a fresh one.
					progressDialog = null;
				}
				finish();
			} else if ("action.wearable.smartband2.wallpaper.setFiled".equals(action)) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				Logger.e("WallpaperApplyActivity","onReceive: set failed watchfacefailed");
				// A new failure dialog is built for each failure rather than reusing failDialog.
				createFailDialog(WallpaperApplyActivity.this).show();

			}else if (BtStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
				// Status defaults to -1 when absent. Status 1 counts as a failed transfer only
				// while the progress dialog is showing; status 12 closes the waiting dialog, whose
				// dismiss listener also cancels the timer.
				int status = intent.getIntExtra("extra.connect.status", -1);
				if(status == 1) {
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
						Logger.e("WallpaperApplyActivity","onReceive:  disconnected watchfacefailed");
						createFailDialog(WallpaperApplyActivity.this).show();
					}

				}else if(status == 12) {
					disconnectDialog.dismiss();
				}
			}
		}
	};


	private AlertDialog disconnectDialog;
	/**
	 * Builds the waiting dialog shown while no connection is reported, with a spinning ProgressBar
	 * as its content and no buttons.
	 */
	private AlertDialog createProgressDialog(Context context){

		ProgressBar bar = new ProgressBar(context);

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.smartband_setting_wallpaper_discon_title))
				.setMessage(context.getResources().getString(R.string.smartband_setting_wallpaper_discon_context))
				.setView(bar).create();

		return dialog;
	}
}
