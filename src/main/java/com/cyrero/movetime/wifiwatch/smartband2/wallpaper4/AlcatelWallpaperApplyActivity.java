/*
 * Lets the user choose a watch wallpaper from one of three sources: paged grids of bundled images,
 * paged grids of solid colours, or a camera or album photo cropped to a square. It also picks one
 * of three watch faces, previews the pair and sends them to the watch over the Bluetooth LE link.
 * The mode buttons set two flags: predefined alone, colour alone, or neither for custom. The
 * loaders, the apply path and the result receiver all branch on these flags. Selection changes
 * post REFRESH_PAGE to the handler, which rebuilds the source pages and then falls through to
 * rebuild the face previews and the bytes to send. Progress, success and failure arrive as
 * broadcasts, and success stores the wallpaper locally, sends the face number as one byte and
 * closes the screen.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.WifiWatchApp;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.WallpaperProgressDialog;
import com.cyrero.movetime.wifiwatch.smartband2.util.IntentActions;
import com.cyrero.movetime.wifiwatch.smartband2.util.ReceiverUtil;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.AlbumInfo;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.AlbumListAdapter;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.AlbumLoader;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.ViewPagerAdapter;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.WallpaperViewPager;
import com.cyrero.movetime.wifiwatch.smartband2.wallpaper.crop.CropActivity4;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps all selection state in instance fields except pageCount, which is static and so shared
 * with any other instance of this activity.
 */
public class AlcatelWallpaperApplyActivity extends BaseActivity {

	private ImageButton backButton;
	
	private LayoutInflater inflater;

	private Gallery watchFaceGallery;

	private WallpaperViewPager sourcePager;

	private BitmapLoader wallpaperHelper;

	private RadioGroup pageIndicator;

	private List<View> faceViews;

	private List<View> sourceViews;

	private WatchFacePagerAdapter faceAdapter;

	private ViewPagerAdapter sourceAdapter;

	/**
	 * Global index of the chosen source item across pages, page * 4 + position; -1 means none, and
	 * REFRESH_PAGE turns it into 0. Example: the third item on the second page gives 1 * 4 + 2 =
	 * 6.
	 */
	private int selectedIndex = -1;

	/**
	 * Watch face number from 1 to 3, one more than its gallery index; watchFaceNameIds is read at
	 * selectedFace - 1, so the value must stay in that range.
	 */
	private int selectedFace;

	private TextView faceTipText;

	private Button predefinedButton;

	private Button colorButton;

	private Button customButton;

	private AlertDialog applyFailedDialog;

	private AlertDialog disconnectedDialog;

	private WallpaperProgressDialog progressDialog;

	private Timer timeoutTimer;

	private GridView customGrid;

	/**
	 * Handler message codes; they share the switch with REFRESH_PAGE (1) and REFRESH_FACES (2), so
	 * they must differ from those.
	 */
	private final int loadAlbumsMessage = 3;

	private final int loadDoneMessage = 4;

	private final int disconnectedMessage = 5;

	/**
	 * Albums from the last background load, kept so their thumbnail bitmaps can be recycled in
	 * onDestroy.
	 */
	List<AlbumInfo> wallpaperItems = new ArrayList<AlbumInfo>();

	/**
	 * Page count of the source pager, 6 in image mode and 4 in colour mode, at 4 items per page.
	 */
	public static int pageCount = 6;

	private LinearLayout predefinedLayout;

	/**
	 * Data for the custom grid: a null placeholder at index 0 for the camera tile, then the
	 * albums, so grid positions equal list indexes.
	 */
	List<AlbumInfo> albumItems = new ArrayList<AlbumInfo>();

	AlbumListAdapter albumAdapter = null;

	/**
	 * File URI the camera writes the captured photo to, which cropPhoto then hands to the crop
	 * screen.
	 */
	private Uri tempPhotoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alcatel_wallpaper_apply4);

		backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				
			}});

		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		pageIndicator = (RadioGroup) findViewById(R.id.groupPoint);

		initViews();

		// Wallpaper and colour transfer results, plus link state changes, all go to
		// wallpaperReceiver.
		IntentFilter filter = new IntentFilter("action.wearable.smartband2.wallpaper.Progress");
		filter.addAction("action.wearable.smartband2.wallpaper.SetSuccess");
		filter.addAction("action.wearable.smartband2.wallpaper.setFiled");
		filter.addAction("action.wearable.smartband2.wallpaperColor.SetSuccess");
		filter.addAction("action.wearable.smartband2.wallpaperColor.setFiled");
		filter.addAction(BtStateManager.ACTION_BLE_CONNECT_STATUS);
		ReceiverUtil.registerAppReceiver(this, wallpaperReceiver, filter);
		
		wallpaperHelper = new BitmapLoader(this);
		IntentFilter sdcardFilter = new IntentFilter();
		sdcardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdcardFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media broadcasts carry file URIs, and a filter without a data scheme would not match
		// intents that carry data.
		sdcardFilter.addDataScheme("file");
		ReceiverUtil.registerAppReceiver(this, mediaReceiver, sdcardFilter);
		tempPhotoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/" + ".temp.jpg"));
		
		// Starts from the face saved in settings, so the gallery opens on it.
		selectedFace = WatchSettings.getInstance(this).getWatchFaceKey();
		Log.d(TAG, "onCreate tempAvatorFile = " + tempPhotoUri);
		// initViews has already put the screen in predefined mode, so this builds the first pages
		// and faces.
		handler.sendEmptyMessage(REFRESH_PAGE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WifiWatchApp.sendUpdateBroadcast(this);
		// Albums are reloaded on every resume so newly taken photos appear in the custom grid.
		refreshWallpapers();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Camera shots take two steps, capture into tempPhotoUri then crop; album picks come back
		// directly under REQUEST_CROP_PHOTO and are read the same way as a crop result.
		if(requestCode == REQUEST_CAPTURE_PHOTO && resultCode == RESULT_OK) {
			// The captured photo is handed to the crop screen, whose result comes back here.
			cropPhoto(tempPhotoUri);
		} else if (requestCode == REQUEST_CROP_PHOTO && resultCode == RESULT_OK && data != null) {
			// The picked (or captured) and cropped image is what apply sends in custom mode.
			customWallpaper = WallpaperClientManager.bitmapToBytes((Bitmap) data.getParcelableExtra("data"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Album bitmaps are recycled first, then both receivers are unregistered.
		recycleWallpapers();
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
		unregisterReceiver(mediaReceiver);
		if(wallpaperHelper != null) {
			wallpaperHelper.clearCache();
		}
		// Cancelling here keeps a pending timeout from posting to the handler after the screen is
		// gone.
		if(timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	private void initViews() {
		predefinedLayout = (LinearLayout) findViewById(R.id.default_wallpaper_items_in_the_area);
		
		customGrid = (GridView) findViewById(R.id.custom_wallpaper_layout);
		customGrid.setOnItemClickListener(new WallpaperSourceClickListener());
		
		applyFailedDialog = createApplyFailedDialog(this);
		disconnectedDialog = createDisconnectedDialog(this);
		// Whether the user closes the wait dialog or a reconnect closes it, the pending 20 second
		// timeout is cancelled.
		disconnectedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if(timeoutTimer != null) {
					timeoutTimer.cancel();
					timeoutTimer = null;
				}
			}
		});
		applyButton = (Button) findViewById(R.id.alcatel_apply_to_watch);

		applyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Resources res = getResources();
				// The state is compared with 12, the value this class treats as connected.
				int connectState = BtStateManager.getInstance().getBleState();
				if (connectState == STATE_CONNECTED)
				{
					Intent intent = new Intent(IntentActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION);
					AlcatelWallpaperApplyActivity.this.sendBroadcast(intent);

					// The three checks exclude each other. Image mode sends the bundled image
					// bytes, custom mode sends the cropped photo, and colour mode sends colour
					// data with no progress dialog. The progress dialog is created once and reused
					// until a result broadcast sets it to null.
					if (predefinedMode && !colorMode)
					{
						WallpaperClientManager.getInstance(AlcatelWallpaperApplyActivity.this).sendWallpaper(predefinedWallpaper);
						if (progressDialog == null)
						{
							progressDialog = WallpaperProgressDialog.create(AlcatelWallpaperApplyActivity.this);
							progressDialog.setTipText(res.getString(R.string.smartband_setting_wallpaper_applying_to_watch));
							progressDialog.setMaxProgress(100);
						}
						progressDialog.show();
					}

					if (!predefinedMode && !colorMode)
					{
						WallpaperClientManager.getInstance(AlcatelWallpaperApplyActivity.this).sendWallpaper(customWallpaper);
						if (progressDialog == null)
						{
							progressDialog = WallpaperProgressDialog.create(AlcatelWallpaperApplyActivity.this);
							progressDialog.setTipText(res.getString(R.string.smartband_setting_wallpaper_applying_to_watch));
							progressDialog.setMaxProgress(100);
						}
						progressDialog.show();
					}

					if (!predefinedMode && colorMode)
					{
						WallpaperClientManager.getInstance(AlcatelWallpaperApplyActivity.this).sendColorData(colorWallpaper);
					}
				}else {
					disconnectedDialog.show();
					// Daemon timer whose task runs off the main thread, so it only posts
					// disconnectedMessage and the handler swaps the dialogs. A reconnect within
					// 20000 ms cancels it through the wait dialog's dismiss listener.
					timeoutTimer = new Timer(true);
					TimerTask timeoutTask = new TimerTask() {
						
						@Override
						public void run() {
							handler.sendEmptyMessage(disconnectedMessage);
						}
					};
					timeoutTimer.schedule(timeoutTask, 20000);
					
				}
				
				
			}
		});
		
		predefinedButton = (Button) findViewById(R.id.predefinedButton);
		predefinedButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A click on the mode already selected does nothing. Otherwise the flags are set
				// and selectedIndex is reset, so REFRESH_PAGE selects the first image, across 6
				// pages.
				if(!predefinedButton.isSelected()){
					predefinedButton.setSelected(true);
					colorButton.setSelected(false);
					customButton.setSelected(false);
					
					predefinedMode = true;
					colorMode = false;
					selectedIndex = -1;
					pageCount = 6;
					handler.sendEmptyMessage(REFRESH_PAGE);
				}
			}
		});
		
		colorButton = (Button) findViewById(R.id.colorButton);
		colorButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same switch as above for colour mode, with 4 pages of colours.
				if(!colorButton.isSelected()){
					predefinedButton.setSelected(false);
					colorButton.setSelected(true);
					customButton.setSelected(false);
					
					predefinedMode = false;
					colorMode = true;
					selectedIndex = -1;
					pageCount = 4;
					handler.sendEmptyMessage(REFRESH_PAGE);
				}
			}
		});
		
		customButton = (Button) findViewById(R.id.customButton);
		customButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// No REFRESH_PAGE is posted, because the handler returns at once when both flags
				// are false. The layouts are swapped here, and the face previews keep their last
				// content.
				if(!customButton.isSelected()){
					predefinedButton.setSelected(false);
					colorButton.setSelected(false);
					customButton.setSelected(true);
					
					predefinedMode = false;
					colorMode = false;
					selectedIndex = -1;
					sourcePager.setCurrentItem(0);
					predefinedLayout.setVisibility(View.GONE);
					customGrid.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// The screen starts in image mode, which the REFRESH_PAGE posted at the end of onCreate
		// relies on.
		predefinedButton.setSelected(true);
		pageCount = 6;
		predefinedMode = true;
		colorMode = false;

		watchFaceGallery = (Gallery) findViewById(R.id.viewPagerWatch);
		faceTipText = (TextView) findViewById(R.id.face_tip);
		watchFaceGallery.setClickable(false);
		watchFaceGallery.setLongClickable(false);
		watchFaceGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position is taken modulo 3 to map onto the three face views. Only the mask
				// image marks the selected face; the highlight stays hidden either way. Example:
				// position 4 gives view 1 and face number 2.
				int itemIndex = position % 3;
				for (int i = 0; i < 3; i++)
				{
					ImageView highlight = (ImageView) faceViews.get(i).findViewById(R.id.wathface_highlight);
					ImageView bgMask = (ImageView) faceViews.get(i).findViewById(R.id.bg_mask);

					if (itemIndex == i)
					{
						highlight.setVisibility(View.GONE);
						bgMask.setImageResource(R.drawable.bg_mask_sel);

					} else
					{
						highlight.setVisibility(View.GONE);
						bgMask.setImageResource(R.drawable.bg_mask_unsel);
					}
				}
				selectedFace = itemIndex +1;
				faceTipText.setText(getResources().getString(watchFaceNameIds[selectedFace-1]));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		sourcePager = (WallpaperViewPager) findViewById(R.id.viewPagerSource);
		sourcePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Keeps the dots in step with swipes; for a position past the last dot, getChildAt
				// gives null, which fails the instanceof check, so nothing changes.
				View view = pageIndicator.getChildAt(position);
				if (view instanceof RadioButton)
				{
					((RadioButton) view).setChecked(true);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});

	}

	/**
	 * Builds three face previews, each with the wallpaper preview as background and face artwork
	 * on top; the first gets the selected mask until the gallery listener moves it.
	 */
	private ArrayList<View> buildWatchFaceViews(Drawable watchDrawable) {
		ArrayList<View> watchFaceViews = new ArrayList<View>();
		WatchSettings.getInstance(this).getWatchFaceTypeKey();
		// 0: black face icons, 1: white face icons, 2: wallpaper face icons
		int selected = 2;
		// Artwork is chosen by contrast only in colour mode: exactly black uses the black set,
		// exactly white the white set, and other colours and all images use the wallpaper set.
		// selectedIndex must be a valid colour index here, which REFRESH_PAGE ensures by mapping
		// -1 to 0.
		if (!predefinedMode && colorMode)
		{
			int color = Color.parseColor(getResources().getStringArray(R.array.wallpapers_colors)[selectedIndex]);
			if (color == Color.BLACK)
			{
				selected = 0;
			} else if (color == Color.WHITE)
			{
				selected = 1;
			}
		}

		for (int i = 0; i < 3; i++)
		{
			View view = inflater.inflate(R.layout.view_pager_layout, null);
			ImageView picture = (ImageView) view.findViewById(R.id.paper_image);

			if (i == 0)
			{
				ImageView highlight = (ImageView) view.findViewById(R.id.wathface_highlight);
				ImageView bgMask = (ImageView) view.findViewById(R.id.bg_mask);
				highlight.setVisibility(View.GONE);
				bgMask.setImageResource(R.drawable.bg_mask_sel);

			}
			
			picture.setBackground(watchDrawable);

			if (selected == 0)
			{
				picture.setImageResource(blackWatchFaceIcons[i]);
			} else if (selected == 1)
			{
				picture.setImageResource(whiteWatchFaceIcons[i]);
			} else
			{
				picture.setImageResource(wallpaperWatchFaceIcons[i]);
			}
			watchFaceViews.add(view);
		}

		return watchFaceViews;
	}

	/**
	 * Builds pageCount grid pages of up to 4 items each; a tap on any item rebuilds everything
	 * through the handler.
	 */
	private ArrayList<View> buildSourceViews(Context context) {
		ArrayList<View> sourceViews = new ArrayList<View>();
		for (int i = 0; i < pageCount; i++)
		{
			View view = inflater.inflate(R.layout.view_pager_source_layout, null);
			GridView wallpaperView = (GridView) view.findViewById(R.id.view_pager_pictureView);
			// Only the page holding the selection is flagged to its adapter; selectedIndex 6 flags
			// page 6 / 4 = 1.
			boolean selectPage = selectedIndex / 4 == i ? true : false;

			wallpaperView.setAdapter(new WallpaperAdapter(context, wallpaperHelper, loadPageItems(i), selectedIndex, selectPage));

			wallpaperView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					int page = currentPageIndex();
					// The page index comes from the pager, not from the page this listener was
					// built for; both agree while the pager shows the tapped page.
					selectedIndex = page * 4 + position;
					handler.sendEmptyMessage(REFRESH_PAGE);
				}
			});

			sourceViews.add(view);
		}
		return sourceViews;
	}

	/**
	 * Slices the mode's string array into one page of 4: page 2 covers indexes 8 to 11, and the
	 * last page stops at the array end. Custom mode gets an empty list. Type 0 marks entries from
	 * the image array, type 1 entries from the colour array.
	 */
	private List<WallpaperInfo> loadPageItems(int pageIndex) {
		List<WallpaperInfo> pageItems = new ArrayList<WallpaperInfo>();
		if (predefinedMode && !colorMode)
		{
			String[] wallpapers = getResources().getStringArray(R.array.wallpapers_480);
			int start = pageIndex * 4;
			for (int i = start; i < start + 4 && i < wallpapers.length; i++)
			{
				WallpaperInfo item = new WallpaperInfo();
				item.text = wallpapers[i];
				item.type = 0;
				pageItems.add(item);
			}
		} else if (!predefinedMode && colorMode)
		{
			String[] wallpapers = getResources().getStringArray(R.array.wallpapers_colors);
			int start = pageIndex * 4;
			for (int i = start; i < start + 4 && i < wallpapers.length; i++)
			{
				WallpaperInfo item = new WallpaperInfo();
				item.text = wallpapers[i];
				item.type = 1;
				pageItems.add(item);
			}
		}

		return pageItems;
	}

	/**
	 * Wraps the pager position by pageCount: with 4 pages, item 5 maps to page 1.
	 */
	private int currentPageIndex() {
		return sourcePager.getCurrentItem() % pageCount;
	}

	/**
	 * Background for the face previews: an asset drawable named in wallpapers_480 in image mode, a
	 * drawable of the parsed colour in colour mode, and null in custom mode.
	 */
	private Drawable loadPreviewDrawable(int resId) {
		Drawable previewDrawable = null;
		if (predefinedMode && !colorMode)
		{
			String[] wallpapers = getResources().getStringArray(R.array.wallpapers_480);
			previewDrawable = BitmapLoader.loadAssetDrawable(getResources(), wallpapers[resId], false);
		} else if (!predefinedMode && colorMode)
		{
			int color = Color.parseColor(getResources().getStringArray(R.array.wallpapers_colors)[resId]);
			previewDrawable = BitmapLoader.createColorDrawable(getResources(), color);
		}

		return previewDrawable;
	}

	/**
	 * Fills the byte array that apply sends in the current mode. Custom mode is untouched here,
	 * since its bytes come only from the crop result.
	 */
	private void loadWallpaperBytes(int resId) {
		if (predefinedMode && !colorMode)
		{
			// Bytes come from the wallpapers array while previews use wallpapers_480, both read at
			// the same index, so the two arrays must list images in the same order.
			String[] wallpapers = getResources().getStringArray(R.array.wallpapers);
			predefinedWallpaper = WallpaperClientManager.assetToBytes(getResources(), wallpapers[resId]);
		} else if (!predefinedMode && colorMode)
		{
			int color = Color.parseColor(getResources().getStringArray(R.array.wallpapers_colors)[resId]);
			colorWallpaper = WallpaperClientManager.resourceIdToBytes(getResources(), color);
			// Colour mode keeps two arrays: the colour data sent to the watch, and bytes of the
			// preview drawable, which are what gets stored after success.
			colorPreviewWallpaper = WallpaperClientManager.drawableToBytes(getResources(), loadPreviewDrawable(selectedIndex));
		}
	}

	/**
	 * Replaces the dots with count non-clickable radio buttons and checks the first; callers pass
	 * pageCount, which is 4 or 6, so child 0 exists.
	 */
	private void showPageIndicators(int count) {
		pageIndicator.removeAllViews();
		if (count > 0)
		{
			for (int i = 0; i < count; i++)
			{
				RadioButton radioButton = new RadioButton(this);
				radioButton.setClickable(false);
				RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
				radioButton.setButtonDrawable(R.drawable.page_control_sel);
				
				radioButton.setMinWidth(25);
				pageIndicator.addView(radioButton, lp);
			}

		}
		((RadioButton) pageIndicator.getChildAt(0)).setChecked(true);
	}

	/**
	 * Wait dialog while the link is down: a spinner and no buttons, closed by a reconnect, by the
	 * timeout, or by the user.
	 */
	private AlertDialog createDisconnectedDialog(Context context) {
		final ProgressBar mProgressBar = new ProgressBar(context);

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.smartband_setting_wallpaper_discon_title))
				.setMessage(context.getResources().getString(R.string.smartband_setting_wallpaper_discon_context))
				.setView(mProgressBar);
		
		return builder.create();
	}
	
	
	/**
	 * Failure dialog whose positive button repeats the apply logic: the same connection check,
	 * mode branches and 20 second timeout. The negative button only closes it.
	 */
	private AlertDialog createApplyFailedDialog(Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setMessage(context.getResources().getString(R.string.smartband_setting_wallpaper_apply_filed))
				.setPositiveButton(context.getResources().getString(R.string.smartband_setting_wallpaper_dialog_filed_again), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Resources res = getResources();
						int connectState = BtStateManager.getInstance().getBleState();
						// Uses the same connected value, 12, as the apply button.
						if (connectState == STATE_CONNECTED)
						{

							if (predefinedMode && !colorMode)
							{
								WallpaperClientManager.getInstance(AlcatelWallpaperApplyActivity.this).sendWallpaper(predefinedWallpaper);
								if (progressDialog == null)
								{
									progressDialog = WallpaperProgressDialog.create(AlcatelWallpaperApplyActivity.this);
									progressDialog.setTipText(res.getString(R.string.smartband_setting_wallpaper_apply_to_watch));
									progressDialog.setMaxProgress(100);
								}
								progressDialog.show();
							}

							if (!predefinedMode && !colorMode)
							{
								WallpaperClientManager.getInstance(AlcatelWallpaperApplyActivity.this).sendWallpaper(customWallpaper);
								if (progressDialog == null)
								{
									progressDialog = WallpaperProgressDialog.create(AlcatelWallpaperApplyActivity.this);
									progressDialog.setTipText(res.getString(R.string.smartband_setting_wallpaper_apply_to_watch));
									progressDialog.setMaxProgress(100);
								}
								progressDialog.show();
							}

							if (!predefinedMode && colorMode)
							{
								WallpaperClientManager.getInstance(AlcatelWallpaperApplyActivity.this).sendColorData(colorWallpaper);
							}
						}else {
							disconnectedDialog.show();
							timeoutTimer = new Timer(true);
							TimerTask timeoutTask = new TimerTask() {
								
								@Override
								public void run() {
									handler.sendEmptyMessage(disconnectedMessage);
								}
							};
							timeoutTimer.schedule(timeoutTask, 20000);
							
						}
						
						
					}
				})
				.setNegativeButton(context.getResources().getString(R.string.smartband_setting_wallpaper_dialog_filed_cancle), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		return builder.create();
	}

	//获取相册列表
	public void refreshWallpapers(){
        // Each call starts its own thread, on every resume and every media broadcast. The loaded
        // list goes to the handler, which updates the grid on the main thread.
        new Thread(new Runnable() {
        	@Override
            public void run() {
                AlbumLoader albumLoader = new AlbumLoader(AlcatelWallpaperApplyActivity.this);
                List<AlbumInfo> albums = albumLoader.loadAlbums();
                handler.obtainMessage(loadAlbumsMessage, albums).sendToTarget();
            }
        }).start();
	}


	//释放列表占用的内容
	public void recycleWallpapers(){
        // Recycles each bitmap that is still alive and drops the reference, so later code sees
        // null rather than a recycled bitmap.
        if(wallpaperItems == null)
            return ;

        for(AlbumInfo album : wallpaperItems){
        	
            if(album.getBitmap() != null && !album.getBitmap().isRecycled()) {
                album.getBitmap().recycle();
                album.setBitmap(null);
            }
        }

	}
	/**
	 * Click handling for the custom grid: tile 0 is the camera slot the handler inserts as null,
	 * and every other tile is the album at the same list index.
	 */
	private class WallpaperSourceClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (position == 0) {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoUri);
		    	startActivityForResult(cameraIntent, REQUEST_CAPTURE_PHOTO);
			} else {
				// Position 1 is the first album because of the placeholder at 0. The pick screen
				// replies under REQUEST_CROP_PHOTO, so its bitmap goes straight to
				// customWallpaper.
				AlbumInfo albumInfo = albumItems.get(position);
				Intent intent = new Intent(AlcatelWallpaperApplyActivity.this, PhotoPickActivity.class);	
				intent.putExtra("extra.wearable.smartband2.click.albumbuketiD", albumInfo.getBucketId());
			    intent.putExtra("extra.wearable.smartband2.click.albumname", albumInfo.getName());
			    startActivityForResult(intent, REQUEST_CROP_PHOTO);
			}
			
		
		}
		
	}

	/**
	 * Any eject, mount or scan-finished event reloads the album list, so removed or new storage
	 * shows up in the grid.
	 */
	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
			refreshWallpapers();
        }
    };

	/**
	 * Requests a square 400 x 400 crop returned as a bitmap in the data extra, which
	 * onActivityResult turns into customWallpaper; a null URI starts nothing.
	 */
	private void cropPhoto(Uri uri){
		if (uri != null){
			Intent intent = new Intent(this, CropActivity4.class);
	        intent.setDataAndType(uri, "image/*");
	        intent.putExtra("crop", "true");
	        intent.putExtra("aspectX", 1);
	        intent.putExtra("aspectY", 1);
	        intent.putExtra("outputX", 400);
	        intent.putExtra("outputY", 400);
	        intent.putExtra("noFaceDetection", true);
	        intent.putExtra("return-data", true);
	    	startActivityForResult(intent, REQUEST_CROP_PHOTO);
		}
	}

	private BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "BroadcastReceiver:" + intent);
			if ("action.wearable.smartband2.wallpaper.Progress".equals(action)) {
				// The extra is used as the progress value on the 0 to 100 scale set by
				// setMaxProgress(100); a missing extra gives 0.
				int command = intent.getIntExtra("extra.wearable.smartband2.wallpaper.command", 0);

				if (progressDialog!= null)
				{
					progressDialog.setProgress(command);
				}
			} else if ("action.wearable.smartband2.wallpaper.SetSuccess".equals(action)) {
				// The last insertWallpaper argument marks the kind: 1 for a bundled image, 2 for a
				// colour, 3 for a custom photo. Colour mode stores the preview bytes, not the
				// colour data.
				ContentResolver cr = getContentResolver();
				WallpaperClientManager.clearSelected(cr);
				if (predefinedMode && !colorMode)
				{
					WallpaperClientManager.clearSelected(cr);
					WallpaperClientManager.insertWallpaper(getContentResolver(), predefinedWallpaper, 1, 1);
				} else if (!predefinedMode && colorMode)
				{
					WallpaperClientManager.insertWallpaper(getContentResolver(), colorPreviewWallpaper, 1, 2);
				} else if (!predefinedMode && !colorMode)
				{
					WallpaperClientManager.clearSelected(cr);
					WallpaperClientManager.insertWallpaper(getContentResolver(), customWallpaper, 1, 3);
				}
				
				// After the wallpaper, the face number from 1 to 3 goes to the watch as one byte.
				byte data = (byte) selectedFace;
				ByteBuffer buffer = ByteBuffer.allocate(1);
				buffer.put(data);
				WallpaperClientManager.getInstance(AlcatelWallpaperApplyActivity.this).sendWatchData(buffer.array());
				if (progressDialog!= null)
				{
					progressDialog.dismiss();
					progressDialog =null;
				}
				
				// Closing the screen leads to onDestroy, which unregisters both receivers and
				// cancels any timer.
				AlcatelWallpaperApplyActivity.this.finish();
			} else if ("action.wearable.smartband2.wallpaper.setFiled".equals(action)) {
				// Setting it to null makes the next apply create a fresh progress dialog; the
				// failure dialog offers a retry.
				if (progressDialog!= null)
				{
					progressDialog.dismiss();
					progressDialog =null;
				}
				applyFailedDialog.show();
			} else if (BtStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
				// A disconnect counts as a failure only while the progress dialog is showing. A
				// connect closes the wait dialog, and its dismiss listener cancels the timeout.
				int state = intent.getIntExtra("extra.connect.status", -1);
				if(state == STATE_DISCONNECTED){
					if (progressDialog!= null && progressDialog.isShowing())
					{
						progressDialog.dismiss();
						progressDialog =null;
						applyFailedDialog.show();
					}
				}else if (state == STATE_CONNECTED) {
					disconnectedDialog.dismiss();
				}
			}
			
		}

		
	};

	/**
	 * Created while the activity is constructed on the main thread, so it runs there; the album
	 * thread and the timer task post here to touch views.
	 */
	Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case loadAlbumsMessage:
				// Rebuilds the custom grid data: clear, put the null camera placeholder first,
				// then append the albums in load order.
				wallpaperItems = (List<AlbumInfo>) msg.obj;
				if(albumItems != null) {
					albumItems.clear();
				}
				albumItems.add(0, null);
				albumItems.addAll(wallpaperItems);
				albumAdapter = new AlbumListAdapter(AlcatelWallpaperApplyActivity.this,albumItems);
				customGrid.setAdapter(albumAdapter);
				super.handleMessage(msg);
				break;

			case REFRESH_PAGE:
				// Custom mode has no pages to build, so faces and bytes are left as they are too.
				if (!predefinedMode && !colorMode)
				{
					return;
				}
				if (sourceViews != null)
				{
					sourceViews.clear();
				}

				// A reset selection becomes the first item, so previews and bytes always get a
				// valid index.
				if (selectedIndex == -1)
				{
					selectedIndex = 0;
				}
				showPageIndicators(pageCount);
				sourceViews = buildSourceViews(AlcatelWallpaperApplyActivity.this);
				if (sourceViews == null || sourceViews.size() == 0) {
					return;
				}
				customGrid.setVisibility(View.GONE);
				predefinedLayout.setVisibility(View.VISIBLE);
				sourceAdapter = new ViewPagerAdapter(sourceViews);
				sourcePager.setAdapter(sourceAdapter);
				// Opens the page holding the selection: index 6 opens page 1 and checks its dot.
				int currentPage = selectedIndex / 4;
				View view = pageIndicator.getChildAt(currentPage);
				if (view instanceof RadioButton)
				{
					((RadioButton) view).setChecked(true);
				}
				sourcePager.setCurrentItem(currentPage);
				sourceAdapter.notifyDataSetChanged();
				// the watch faces are rebuilt for the new selection as well
			case REFRESH_FACES:
				// Face previews and the bytes for apply are rebuilt from selectedIndex, and the
				// gallery is set back to the current face on its new adapter.
				if (faceViews != null)
				{
					faceViews.clear();
				}
				Drawable drawable = loadPreviewDrawable(selectedIndex);
				faceViews = buildWatchFaceViews(drawable);
				loadWallpaperBytes(selectedIndex);
				faceAdapter = new WatchFacePagerAdapter(AlcatelWallpaperApplyActivity.this, faceViews);
				watchFaceGallery.setAdapter(faceAdapter);
				watchFaceGallery.setSelection(selectedFace - 1);
				faceTipText.setText(getResources().getString(watchFaceNameIds[selectedFace-1]));
				faceAdapter.notifyDataSetChanged();
				super.handleMessage(msg);
				break;
				
			case disconnectedMessage:
				// Reached after 20 s without a reconnect: the wait dialog gives way to the failure
				// dialog, whose retry repeats the connection check.
				disconnectedDialog.dismiss();
				applyFailedDialog.show();
				super.handleMessage(msg);
				break;

			default:
				super.handleMessage(msg);
				break;
			}
		}

	};

	private static final String TAG = "WallpaperApplyActivity";

	private static final int REFRESH_PAGE = 1;

	private static final int REFRESH_FACES = 2;

	/**
	 * Activity request codes form a separate space from the handler codes, so sharing the value 2
	 * with REFRESH_FACES causes no clash.
	 */
	private static final int REQUEST_CAPTURE_PHOTO = 2;

	private static final int REQUEST_CROP_PHOTO = 3;

	// connection states reported by the watch connection
	private static final int STATE_DISCONNECTED = 1;

	private static final int STATE_CONNECTED = 12;

	/**
	 * Bytes to send and store: filled by loadWallpaperBytes or the crop result and picked by mode
	 * in apply and on success.
	 */
	byte[] predefinedWallpaper;
	byte[] customWallpaper;
	byte[] colorPreviewWallpaper;
	byte[] colorWallpaper;

	private Button applyButton;

	/**
	 * The two flags encode three modes: predefined alone, colour alone, both false for custom. No
	 * shown path sets both to true.
	 */
	private boolean predefinedMode = false;

	private boolean colorMode = false;

	/**
	 * Face artwork indexed by gallery index 0 to 2; buildWatchFaceViews picks one of these three
	 * sets by colour contrast.
	 */
	int[] whiteWatchFaceIcons =
	{
			 R.drawable.ic_watchface1_white, R.drawable.ic_watchface2_white, R.drawable.ic_watchface3_white
	};

	int[] blackWatchFaceIcons =
	{
			 R.drawable.ic_watchface1_black, R.drawable.ic_watchface2_black, R.drawable.ic_watchface3_black
	};

	int[] wallpaperWatchFaceIcons =
	{
			 R.drawable.ic_watchface1_wallpaper, R.drawable.ic_watchface2_wallpaper, R.drawable.ic_watchface3_wallpaper
	};
	
	/**
	 * Names of faces 1 to 3, read at selectedFace - 1.
	 */
	int[] watchFaceNameIds = {R.string.wallpaper_watchface_name_classic, R.string.wallpaper_watchface_name_minimalistic, R.string.wallpaper_watchface_name_digital};
}
