/*
 * Fills a fixed list of 21 supported phone models into a layout, writing one hard-coded name into
 * each of the views phone_type1 to phone_type21, and lets the back image close the screen. The
 * names are literals in code, not string resources, so they are not translated. Changing the list
 * means editing this method together with the layout.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;

public class AboutPhoneListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_about_supported_phone_list);
        // A single variable is reused for each row. Every id phone_typeN must exist in
        // layout_about_supported_phone_list, because findViewById returns null for a missing id
        // and the following setText would then throw a NullPointerException.
        TextView phone_type;
        phone_type = (TextView) findViewById(R.id.phone_type1);
        phone_type.setText("LG G3");
        phone_type = (TextView) findViewById(R.id.phone_type2);
        phone_type.setText("Samsung Galaxy S5");
        phone_type = (TextView) findViewById(R.id.phone_type3);
        phone_type.setText("HTC One Max");
        phone_type = (TextView) findViewById(R.id.phone_type4);
        phone_type.setText("HTC One (M8)");
        phone_type = (TextView) findViewById(R.id.phone_type5);
        phone_type.setText("Motorola Moto G");
        phone_type = (TextView) findViewById(R.id.phone_type6);
        phone_type.setText("OPPO Find 7");
        phone_type = (TextView) findViewById(R.id.phone_type7);
        phone_type.setText("HUAWEI Ascend P7");

        // Rows 8 to 15 follow the same pattern; adding a model needs a new phone_typeN id in the
        // layout and one more find-and-set pair here.
        phone_type = (TextView) findViewById(R.id.phone_type8);
        phone_type.setText("NORTHWIND POP S7");
        phone_type = (TextView) findViewById(R.id.phone_type9);
        phone_type.setText("NORTHWIND HERO 2");
        phone_type = (TextView) findViewById(R.id.phone_type10);
        phone_type.setText("NORTHWIND HERO 2C");
        phone_type = (TextView) findViewById(R.id.phone_type11);
        phone_type.setText("NORTHWIND POP M5");
        phone_type = (TextView) findViewById(R.id.phone_type12);
        phone_type.setText("NORTHWIND PIXI 8");
        phone_type = (TextView) findViewById(R.id.phone_type13);
        phone_type.setText("NORTHWIND PIXI 7");
        phone_type = (TextView) findViewById(R.id.phone_type14);
        phone_type.setText("NORTHWIND POP 10");
        phone_type = (TextView) findViewById(R.id.phone_type15);
        phone_type.setText("NORTHWIND POP D5");
        phone_type = (TextView) findViewById(R.id.phone_type16);
        phone_type.setText("iPhone 4S");
        phone_type = (TextView) findViewById(R.id.phone_type17);
        phone_type.setText("iPhone 5");
        phone_type = (TextView) findViewById(R.id.phone_type18);
        phone_type.setText("iPhone 5C");
        phone_type = (TextView) findViewById(R.id.phone_type19);
        phone_type.setText("iPhone 5S");
        phone_type = (TextView) findViewById(R.id.phone_type20);
        phone_type.setText("iPhone 6");
        phone_type = (TextView) findViewById(R.id.phone_type21);
        phone_type.setText("iPhone 6Plus");
        // Tapping the back image calls finish(), which closes this list and returns to the
        // activity below it on the back stack.
        ImageView mImageBack = (ImageView) findViewById(R.id.cooperator_back);
		mImageBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
