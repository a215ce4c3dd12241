/*
 * Lets the user pick a language for either the watch or the phone, chosen by the "watch_or_phone"
 * extra. Rows come from LocaleUtil.LANGUAGES, filtered to the names LocaleUtil.getLanguageNames
 * returns, and the row for the stored language starts checked. A watch pick is saved and sent to
 * the watch as a settings command, but only while the Bluetooth state is 12. A phone pick needs
 * confirmation, then sets the app locale, stores it and restarts the app. A letter side bar jumps
 * the list and briefly shows the touched letter.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.contactUs1.SideBar1;
import com.cyrero.movetime.wifiwatch.common.BandProtocol;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.common.CommandManager;
import com.cyrero.movetime.wifiwatch.smartband2.ActivityTracker;
import com.cyrero.movetime.wifiwatch.smartband2.ble.BleCmdManager;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;
import com.cyrero.movetime.wifiwatch.smartband2.util.LocaleUtil;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LanguageSettingsActivity extends BaseActivity implements
		SideBar1.OnTouchingLetterChangedListener {

	private ListView listView;
	private CheckListAdapter languageAdapter;
	private WatchSettings preferences;
	private List<Map<String, Object>> items;
	/**
	 * Parallel to languageCodes: the same index gives a language's display name (column 0 of
	 * LANGUAGES) and its locale code (column 3).
	 */
	private String[] languageNames;
	private String[] languageCodes;

	private String deviceType;
	private ImageButton backButton;
	private SettingsSyncManager bluetoothManager;
	private SideBar1 slideBar;
	private TextView letterView;
	/**
	 * Posted to hide the letter bubble once touches pause.
	 */
	private HideLetterTask hideLetterTask = new HideLetterTask();

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_list_language);

		BleCmdManager.getInstance();

		preferences = WatchSettings.getInstance(this);
		bluetoothManager = SettingsSyncManager.getInstance(this);
		listView = (ListView) findViewById(R.id.language_list);

		String[] totalList = LocaleUtil.getLanguageNames();
		deviceType = getIntent().getStringExtra("watch_or_phone");
		// Must run before buildItems, which iterates over languageNames.
		initLanguageTables();
		items = buildItems(totalList);
		Logger.info("LanguageSettingsActivity", "language size:" + items.size());
		languageAdapter = new CheckListAdapter(this, items);

		listView.setAdapter(languageAdapter);

		// Marks the row whose name equals the stored watch or phone language; indexOf* gives
		// items.size() when nothing matches.
		if ("watch".equals(deviceType)) {
			languageAdapter.setCheckedPosition(indexOfWatchLanguage());
		}

		if ("phone".equals(deviceType)) {
			languageAdapter.setCheckedPosition(indexOfPhoneLanguage());
		}

		listView.setVerticalScrollBarEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				if (position != -1) {
					int bleState = BtStateManager.getInstance().getBleState();
					if ("watch".equals(deviceType)) {
						// 12: the watch is connected and ready
						if (bleState == 12) {
							languageAdapter.setCheckedPosition(position);
							languageAdapter.notifyDataSetChanged();
							// Rows store only the display name, under the key "item_text".
							String language = items.get(position).get("item_text").toString();
							preferences.setWatchLanguage(language);
							// The name is mapped to the watch's language code, and that code's
							// bytes (default charset) are the command payload.
							byte[] languageId = LocaleUtil.getDialCode(language)
									.getBytes();
							Logger.logBytes("LanguageSettingsActivity", languageId);
							syncLanguage(languageId);

							// Closes right after sending; the command callbacks do nothing, so the
							// result does not affect this screen.
							finish();
						} else {
							showConnectWatchDialog(LanguageSettingsActivity.this);
						}
					}

					if ("phone".equals(deviceType)) {
						// The check mark moves before the dialog appears; choosing cancel saves
						// nothing.
						languageAdapter.setCheckedPosition(position);
						languageAdapter.notifyDataSetChanged();
						String language = items.get(position).get("item_text").toString();
						confirmChange(position, language);
					}

				}
			}

		});

		backButton = (ImageButton) findViewById(R.id.language_on_smartband2_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		slideBar = (SideBar1) findViewById(R.id.slidebar);
		slideBar.setOnTouchingLetterChangedListener(this);
		letterView = (TextView) findViewById(R.id.tvLetter);
		letterView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Linear scan for the row matching the stored phone name; the loop ends at items.size() when
	 * no row matches.
	 */
	private int indexOfPhoneLanguage() {
		int index = 0;
		while (index < items.size()) {
			if (items.get(index).get("item_text").toString()
					.equals(preferences.getPhoneLanguage().toString())) {
				break;
			}
			index++;
		}
		return index;
	}

	/**
	 * Same scan as indexOfPhoneLanguage, against the stored watch name.
	 */
	private int indexOfWatchLanguage() {
		int index = 0;
		while (index < items.size()) {
			if (items.get(index).get("item_text").toString()
					.equals(preferences.getWatchLanguage().toString())) {
				break;
			}
			index++;
		}
		return index;
	}

	private void initLanguageTables() {
		languageNames = new String[LocaleUtil.LANGUAGES.length];
		languageCodes = new String[LocaleUtil.LANGUAGES.length];
		for (int i = 0; i < LocaleUtil.LANGUAGES.length; i++) {
			languageNames[i] = LocaleUtil.LANGUAGES[i][0];
			languageCodes[i] = LocaleUtil.LANGUAGES[i][3];
		}
	}

	/**
	 * Keeps the order of the LANGUAGES table and includes a name only if languageList has it, so
	 * repeats in the list add no rows. Example: table [A, B, C] with list [C, A] gives rows A then
	 * C. A null or empty list gives every name.
	 */
	public List<Map<String, Object>> buildItems(String languageList[]) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

		if ((languageList != null) && (languageList.length > 0)) {
			for (int i = 0; i < languageNames.length; i++) {
				boolean contain = false;
				for (String temp : languageList) {
					if (languageNames[i].equals(temp)) {
						contain = true;
						break;
					}
				}
				if (contain) {
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("item_text", languageNames[i].toString());
					items.add(item);
				}
			}
		} else {
			for (int i = 0; i < languageNames.length; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("item_text", languageNames[i].toString());
				items.add(item);
			}
		}
		return items;
	}

	public void syncLanguage(byte[] languageCode) {

		CommandManager.getInstance().sendCommand(
				BandProtocol.BandCommand.SYNC_SETTINGS_LANGUAGE, languageCode, new CommandManager.CommandCallback() {
					@Override
					public void onSuccess(long timestamp) {
					}

					@Override
					public void onFailure(long timestamp, int errorCode) {
					}
				});
	}

	public void confirmChange(final int position, String language) {

		android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);

		b.setMessage(this.getResources().getString(R.string.smartband_settings_language_change));
		b.setPositiveButton(this.getResources().getString(R.string.smartband_settings_language_sure),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						applyLanguage(position);
					}
				});
		b.setNegativeButton(this.getResources().getString(R.string.smartband_settings_language_cancel), null);
		b.show();
	}

	public void applyLanguage(final int position) {

		// Rows are a filtered subset, so a row position is mapped back to the full table by name.
		// Example: with rows [A, C], row 1 maps to table index 2.
		int index = languageIndexOf(items.get(position).get("item_text").toString());
		LocaleUtil.setAppLanguage(this, languageCodes[index]);

		preferences.setPhoneLanguage(languageNames[index]);
		preferences.setAbbPhoneLanguage(languageCodes[index]);
		preferences.setLanguageSet(true);

		restartApp();
	}

	/**
	 * Returns the table index of the exact name, or -1 when no entry matches.
	 */
	private int languageIndexOf(String name) {
		for (int i = 0; i < languageNames.length; i++) {
			if (languageNames[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Finishes every activity ActivityTracker holds, then starts the package's launch activity
	 * again so the new locale is applied from scratch.
	 */
	private void restartApp() {
		ActivityTracker.getInstance().finishAllActivities();
		Intent intent = getPackageManager()
				.getLaunchIntentForPackage(getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void showConnectWatchDialog(Context context) {
		// The message is a format string filled with the lowercased "language set" label; "now"
		// opens WatchActivity, "later" just closes the dialog.
		new AlertDialog.Builder(context).setTitle( context.getResources() .getString(R.string.smartband_setting_wallpaper_connect_title)) .setMessage(context.getResources() .getString(R.string.smartband_setting_wallpaper_connect_context, context.getResources().getString(R.string.smartband_settings_language_set).toLowerCase()))
				.setPositiveButton(R.string.smartband_setting_wallpaper_now, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(LanguageSettingsActivity.this, WatchActivity.class);
						startActivity(intent);
					}
				}).setNegativeButton(R.string.smartband_setting_wallpaper_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		// Finds the first row whose name starts with the touched letter, or items.size() if none
		// does.
		int position = rowForLetter(s);
		// Only rows 1 to size-1 cause a jump: no match (size) and row 0 are both ignored.
		if (position > 0 && position < items.size()) {
			listView.setSelection(position);
			letterView.setText(s);
			letterView.setVisibility(View.VISIBLE);
			// Cancelling before re-posting restarts the 500 ms timer, so the bubble stays while
			// the finger keeps moving.
			handler.removeCallbacks(hideLetterTask);
			handler.postDelayed(hideLetterTask, 500);
		}
	}

	private int rowForLetter(String s) {
		int row = 0;
		while (row < items.size() && !items.get(row).get("item_text").toString().startsWith(s)) {
			row++;
		}
		return row;
	}

	/**
	 * A plain Handler with no overrides, used only to post hideLetterTask with a delay.
	 */
	private Handler handler = new Handler() {

	};

	private class HideLetterTask implements Runnable {
		@Override
		public void run() {
			letterView.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks the letter up in the full languageNames table rather than the filtered rows, and
	 * returns the table length when no name starts with it.
	 */
	public int positionForLetter(String s) {
		int index = 0;
		while((index<languageNames.length)&&(!languageNames[index].startsWith(s)))
		{
			index++;
		}
return  index;
	}
}
