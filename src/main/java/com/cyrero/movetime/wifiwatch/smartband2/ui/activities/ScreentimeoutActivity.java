/*
 * Lets the user choose the watch's screen timeout from a fixed list of 5, 10 and 15 and pushes the
 * choice to the watch. onCreate builds one formatted label per value and checks the row matching
 * the stored timeout. A row tap saves the value to WatchSettings and asks SettingsSyncManager to
 * sync it. Taps take effect only when BtStateManager reports state 12; otherwise a dialog offers
 * to open WatchActivity.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.common.BtStateManager;
import com.cyrero.movetime.wifiwatch.smartband2.band.SettingsSyncManager;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreentimeoutActivity extends BaseActivity{
    private CheckListAdapter adapter;
    private ListView timeoutList;
    /**
     * Row order of the list: position i selects timeoutValues[i], both for the labels and when
     * saving.
     */
    private int[] timeoutValues = new int[] {5, 10, 15} ;
    private WatchSettings prefs;
    private SettingsSyncManager connectionState;
    private ImageButton backButton;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs =WatchSettings.getInstance(this); 
        connectionState = SettingsSyncManager.getInstance(this);
        setContentView(R.layout.activity_screen_timeout);
        
        String[] names = new String[timeoutValues.length];
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        
        for (int i = 0; i<timeoutValues.length; i++){
            // Each label is the string resource formatted with the timeout number, and the map key
            // item_text is what CheckListAdapter receives for the row.
            names[i] = getResources().getString(R.string.smartband_settings_sleep_time, timeoutValues[i]);
            final Map <String, Object> map = new HashMap<String, Object>();
            map.put("item_text", names[i].toString());
 
            data.add(map);
        }
        int selectTimeout = prefs.getWatchScreenTimeout();
        timeoutList = (ListView) findViewById(R.id.black_light_value);
        adapter = new CheckListAdapter(this, data);
        timeoutList.setAdapter(adapter);
        // A stored value not in the list, for example 20, maps to row 0, so the 5 row is checked.
        adapter.setCheckedPosition(indexOfTimeout(selectTimeout));
        timeoutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection, save and sync happen only in this state; otherwise nothing changes
                // and the dialog is shown.
                if(BtStateManager.getInstance().getBleState()==12){
                    adapter.setCheckedPosition(position);
                    adapter.notifyDataSetChanged();
                    // position indexes timeoutValues directly, so the list rows and the array must
                    // keep the same length and order.
                    prefs.setWatchScreenTimeout(timeoutValues[position]);
                    connectionState.syncBlackLight();
                }else{
                    showConnectDialog(ScreentimeoutActivity.this);
                }
            }         
        });
        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });        
	}
	
	/**
	 * Linear search for the row index of a timeout; returns 0 when none matches.
	 */
	private int indexOfTimeout(int timeout) {
	    for (int index=0; index<timeoutValues.length; index++) {
	        if (timeoutValues[index] == timeout) {
	            return index;
	        }
	    }
	    return 0;
	}
	
	@Override
	protected void onDestroy() {  
	    super.onDestroy();  
	}
	
    @Override
    protected void onResume() {
        super.onResume();     
    }
	
	/**
	 * The message embeds the lower-cased black-light label. The positive button opens
	 * WatchActivity, and the negative one just closes the dialog.
	 */
	private void showConnectDialog(Context context) {
	    new AlertDialog.Builder(context)
	    .setTitle(context.getResources().getString(R.string.smartband_setting_wallpaper_connect_title))
	    .setMessage(context.getResources().getString(R.string.smartband_setting_wallpaper_connect_context, context.getResources().getString(R.string.smartband_settings_black_light).toLowerCase()))
	    .setPositiveButton(R.string.smartband_setting_wallpaper_now, new DialogInterface.OnClickListener() {
	        
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	Intent intent = new Intent(ScreentimeoutActivity.this, WatchActivity.class);
            	startActivity(intent);
	        }
	    })
	    .setNegativeButton(R.string.smartband_setting_wallpaper_later, new DialogInterface.OnClickListener() {
	        
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            
	        }
	    })
	    .create()
	    .show();
	}
}
