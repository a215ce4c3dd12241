/*
 * Lets the user pick a height in centimetres or in feet and inches, and stores it in
 * UserPreferences in whole centimetres. onCreate reads the stored height and unit, then wires the
 * unit buttons, the three NumberPickers and the save and cancel buttons. switchUnit sets the
 * picker ranges and visibility, and converts the shown value whenever the unit changes. The
 * unrounded totals in totalCm and totalInches carry a height across repeated unit toggles so it
 * does not drift by rounding; any picker change clears them. Save prefers text typed into a
 * picker's input field, clamps it to range and flags the height for syncing.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.model.Gender;
import com.cyrero.movetime.wifiwatch.smartband2.model.UnitSystem;
import com.cyrero.movetime.wifiwatch.smartband2.permissions.BaseActivity;
import com.cyrero.movetime.wifiwatch.smartband2.preference.SyncPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.preference.UserPreferences;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.NumberPicker;
import com.cyrero.movetime.wifiwatch.smartband2.ui.view.NumberPicker.OnValueChangeListener;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

public class ProfileHeightActivity extends BaseActivity {
	private UserPreferences pro_Pref;
	private ImageView cancelButton;
	private ImageView saveButton;
	private NumberPicker cmPicker;
	private NumberPicker footPicker;
	private NumberPicker inchPicker;
	private TextView footLabel;
	private TextView unitLabel;
	private TextView hintLeft;// 左边轮盘提示语句
	private TextView hintRight;// 右边轮盘提示语句
	/**
	 * Fallback centimetre value, used in metric mode when the stored height lies outside
	 * minCm..maxCm.
	 */
	private int defaultHeight;
	/**
	 * Picker bounds are filled in only by switchUnit, so switchUnit has to run before any value is
	 * checked against them or set on a picker.
	 */
	private int minCm;
	protected int maxCm;
	private int minFoot;
	protected int maxFoot;
	private int minInch;
	protected int maxInch;

	private EditText cmInput;
	private String cmValue = "";
	private EditText footInput;
	private String footValue = "";
	private EditText inchInput;
	private String inchValue = "";
	// british and metric
	private Button metricButton;
	private Button britishButton;
	private int selectedColor = 0xff33b5e5;
	private int normalColor = 0xff6e6e6e;
	private UnitSystem unit = UnitSystem.metric;
	/**
	 * Unit shown before the current switchUnit call. switchUnit compares it with its argument to
	 * choose a conversion branch, so the click handlers update it only after switchUnit returns.
	 */
	private UnitSystem previousUnit = UnitSystem.metric;
	// height range cm
	private int rangeMinCm = 50;
	private int rangeMaxCm = 272;

	private LinearLayout unitLayout;

	// unrounded values kept while toggling units, reset once a picker changes
	private float totalCm = 0;
	private float inchRemainder = 0;
	/**
	 * Example: 171 cm shows as 5 ft 7 in, which converts back to 170 cm, but a totalInches of
	 * about 67.32 converts back to 171.
	 */
	private float totalInches = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_profile_height_numberpicker);
		pro_Pref = UserPreferences.getInstance(this);
		cancelButton = findViewById(R.id.cancel_button);
		saveButton = findViewById(R.id.set_save);
		unitLayout = findViewById(R.id.unit_transfer);
		unitLayout.setVisibility(View.VISIBLE);

		metricButton = findViewById(R.id.metric_unit);
		britishButton = findViewById(R.id.british_unit);
		int cmInit = pro_Pref.getHeight();
		// A stored height of 0 means none is set, so a default based on gender is used instead.
		if (cmInit == 0) {
			if (pro_Pref.getGender() == Gender.male) {
				cmInit = 170;
			} else {
				cmInit = 160;
			}
		}

		metricButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				unit = UnitSystem.metric;
				metricButton.setTextColor(selectedColor);
				britishButton.setTextColor(normalColor);
				switchUnit(unit);
				previousUnit = UnitSystem.metric;
			}
		});

		britishButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				unit = UnitSystem.british;
				metricButton.setTextColor(normalColor);
				britishButton.setTextColor(selectedColor);
				switchUnit(unit);
				previousUnit = UnitSystem.british;
			}
		});

		cmPicker = findViewById(R.id.numberPicker_cm);
		footPicker = findViewById(R.id.numberPicker_foot);
		inchPicker = findViewById(R.id.numberPicker_inch);

		footLabel = findViewById(R.id.profile_height_text1);
		unitLabel = findViewById(R.id.profile_height_text2);
		hintLeft = findViewById(R.id.profile_height_none1);
		hintRight = findViewById(R.id.profile_height_none2);
		// Here previousUnit equals unit, so switchUnit takes a same-unit branch that only sets
		// ranges, visibility and labels; that must happen before the pickers get their starting
		// values below.
		unit = previousUnit = pro_Pref.getUnit();
		switchUnit(unit);
		if (pro_Pref.getUnit() == UnitSystem.metric) {
			metricButton.setTextColor(selectedColor);
			britishButton.setTextColor(normalColor);
			// cm
			defaultHeight = 170;
			cmPicker.setVisibility(View.VISIBLE);
			footPicker.setVisibility(View.GONE);
			inchPicker.setVisibility(View.GONE);
			// Keeps an out-of-range stored height from reaching the picker.
			if ((cmInit <= maxCm) && (cmInit >= minCm)) {
				cmPicker.setValue(cmInit);
			} else {
				cmPicker.setValue(defaultHeight);
			}
			unitLabel.setText(getString(R.string.smartband_my_profile_metirc_unit));
			unitLabel.setVisibility(View.VISIBLE);
			footLabel.setVisibility(View.INVISIBLE);
			hintLeft.setVisibility(View.GONE);
			hintRight.setVisibility(View.GONE);
		} else if (pro_Pref.getUnit() == UnitSystem.british) {
			britishButton.setTextColor(selectedColor);
			metricButton.setTextColor(normalColor);
			// init foot and inch value
			defaultHeight = (int) Math.round(17 * 3.93700787401574);
			// Example: 170 / 2.54 = 66.93, rounded to 67 inches, which division and remainder by
			// 12 split into 5 ft 7 in.
			int cov_inch = (int) Math.round(cmInit / 2.54);
			int cov_foot = Math.round(cov_inch / 12);
			Logger.debug("ProfileHeightActivity", "initValueFoot:" + cov_foot);
			int initValueInch = Math.round(cov_inch % 12);
			Logger.debug("ProfileHeightActivity", "initValueInch:" + initValueInch);
			footPicker.setVisibility(View.VISIBLE);
			inchPicker.setVisibility(View.VISIBLE);
			cmPicker.setVisibility(View.GONE);

			footPicker.setValue(cov_foot);
			inchPicker.setValue(initValueInch);
			unitLabel.setText(getString(R.string.str_inch));
			unitLabel.setVisibility(View.VISIBLE);
			footLabel.setText(getString(R.string.str_foot));
			footLabel.setVisibility(View.VISIBLE);
			hintLeft.setVisibility(View.VISIBLE);
			hintRight.setVisibility(View.VISIBLE);
		}

		cmPicker.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				cmValue = "" + newVal;
				// A manual pick makes the carried unrounded total stale, so it is cleared and the
				// next unit switch reads the picker instead.
				totalCm = 0;
			}
		});

		footPicker.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				footValue = "" + newVal;
				// Clearing both totals makes the next switch to metric convert from the foot and
				// inch pickers.
				inchRemainder = 0;
				totalInches = 0;
			}
		});

		inchPicker.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				inchValue = "" + newVal;
				inchRemainder = 0;
				totalInches = 0;
			}
		});

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int tmpFoot, tmpInch;
				// Text typed in a picker's input field wins over the value last reported by its
				// change listener; whichever string is used must parse for Integer.valueOf.
				if (unit == UnitSystem.british) {
					String englishFoot = footInput.getText().toString();
					String englishInch = inchInput.getText().toString();
					if (!englishFoot.equals("")) {
						cmValue = englishFoot;
					} else {
						englishFoot = footValue;
					}
					tmpFoot = Integer.valueOf(englishFoot);
					// Clamped to the bounds switchUnit set, then written back to the picker.
					if (tmpFoot < minFoot)
						tmpFoot = minFoot;
					else if (tmpFoot > maxFoot)
						tmpFoot = maxFoot;
					footPicker.setValue(tmpFoot);

					if (!englishInch.equals("")) {
						inchValue = englishInch;
					} else
						englishInch = inchValue;

					tmpInch = Integer.valueOf(englishInch);
					if (tmpInch < minInch)
						tmpInch = minInch;
					else if (tmpInch > maxInch)
						tmpInch = maxInch;
					inchPicker.setValue(tmpInch);
					pro_Pref.setUnit(unit);
					// Example: 5 ft 7 in is 67 inches; 67 * 2.54 = 170.18, stored as 170 cm.
					int height = tmpFoot * 12 + tmpInch;
					int cm = (int) Math.round(height * 2.54);
					pro_Pref.setHeight(cm);
				} else if (unit == UnitSystem.metric) {
					String metricCM = cmInput.getText().toString();
					if (!metricCM.equals("")) {
						cmValue = metricCM;
					} else {
						metricCM = cmValue;
					}

					// In this branch tmpFoot holds centimetres.
					tmpFoot = Integer.valueOf(metricCM);
					if (tmpFoot < minCm)
						tmpFoot = minCm;
					else if (tmpFoot > maxCm)
						tmpFoot = maxCm;
					cmPicker.setValue(tmpFoot);

					pro_Pref.setUnit(unit);
					pro_Pref.setHeight(tmpFoot);
				}
				// Marks the height as changed for syncing, then clears the carried totals before
				// closing, as cancel does.
				SyncPreferences.getInstance(ProfileHeightActivity.this).setProfileHeightFlag(true);
				totalCm = 0;
				inchRemainder = 0;
				totalInches = 0;
				finish();
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				totalCm = 0;
				inchRemainder = 0;
				totalInches = 0;
				finish();
			}
		});

		// Each NumberPicker holds its own EditText with this id, and the number input type asks
		// for a numeric keyboard. The text read here comes after the pickers got their values, so
		// it is what save falls back to when nothing new was typed or picked.
		cmInput = cmPicker.findViewById(R.id.np__numberpicker_input);
		cmInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		cmValue = cmInput.getText().toString();

		footInput = footPicker.findViewById(R.id.np__numberpicker_input);
		footInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		footValue = footInput.getText().toString();

		inchInput = inchPicker.findViewById(R.id.np__numberpicker_input);
		inchInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		inchValue = inchInput.getText().toString();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sets ranges and visibility for the target unit, then chooses one of four branches from the
	 * previous and target unit. A change of unit converts the displayed value; a repeat keeps the
	 * current values and reapplies ranges and labels.
	 */
	private void switchUnit(UnitSystem unitSystem) {
		if (unitSystem == UnitSystem.british) {
			// Example: 50 / 2.54 = 19.69, rounded to 20 inches, so minFoot is 1. 272 / 2.54 =
			// 107.09, rounded to 107 inches, so maxFoot is 8. Integer division drops the remainder
			// before Math.round sees it.
			int rangeMinInches = (int) Math.round(rangeMinCm / 2.54);
			int rangeMaxInches = (int) Math.round(rangeMaxCm / 2.54);
			minFoot = Math.round(rangeMinInches / 12);
			maxFoot = Math.round(rangeMaxInches / 12);
			minInch = 0;
			maxInch = 11;
			footPicker.setVisibility(View.VISIBLE);
			inchPicker.setVisibility(View.VISIBLE);
			cmPicker.setVisibility(View.GONE);
		} else if (unitSystem == UnitSystem.metric) {
			minCm = rangeMinCm;
			maxCm = rangeMaxCm;
			cmPicker.setVisibility(View.VISIBLE);
			footPicker.setVisibility(View.GONE);
			inchPicker.setVisibility(View.GONE);
		}
		if (previousUnit == UnitSystem.metric && unitSystem == UnitSystem.british) {
			int initValueFoot;
			int initValueInch;
			// Zero means no unrounded value is carried over, so the cm picker is converted.
			// Otherwise the exact centimetres from the last switch to metric are reused.
			if (0 == totalCm) {
				int roundedInches = (int) Math.round(cmPicker.getValue() / 2.54);
				initValueFoot = Math.round(roundedInches / 12);
				initValueInch = Math.round(roundedInches % 12);
				totalInches = (float) (cmPicker.getValue() / 2.54);
				inchRemainder = (float) ((cmPicker.getValue() / 2.54) % 12);
			} else {
				int roundedInches = (int) Math.round(totalCm / 2.54);
				initValueFoot = Math.round(roundedInches / 12);
				initValueInch = Math.round(roundedInches % 12);
				totalInches = (float) (totalCm / 2.54);
				inchRemainder = (float) ((totalCm / 2.54) % 12);
			}

			footPicker.setMaxValue(maxFoot);
			footPicker.setMinValue(minFoot);
			footPicker.setValue(initValueFoot);
			footPicker.setFocusable(true);
			footPicker.setFocusableInTouchMode(true);
			inchPicker.setMaxValue(maxInch);
			inchPicker.setMinValue(minInch);
			inchPicker.setValue(initValueInch);
			inchPicker.setFocusable(true);
			inchPicker.setFocusableInTouchMode(true);

			unitLabel.setText(getString(R.string.str_inch));
			unitLabel.setVisibility(View.VISIBLE);
			footLabel.setText(getString(R.string.str_foot));
			footLabel.setVisibility(View.VISIBLE);
			hintLeft.setVisibility(View.VISIBLE);
			hintRight.setVisibility(View.VISIBLE);
		} else if (unitSystem == UnitSystem.metric && previousUnit == UnitSystem.british) {
			int cm;
			// Zero means a foot or inch picker was changed, or nothing was converted yet, so the
			// picker values are used. Otherwise totalInches still holds the exact length.
			if (totalInches == 0) {
				int inches = (footPicker.getValue() * 12) + inchPicker.getValue();
				double exactCm = inches * 2.54;
				cm = (int) Math.round(exactCm);
				totalCm = (float) exactCm;
			} else {
				// This path uses the unrounded totalInches, not the pickers.
				float inches = totalInches;
				int pickedInch = inchPicker.getValue();
				cm = (int) Math.round(inches * 2.54);
				totalCm = (float) (inches * 2.54);
			}

			cmPicker.setMaxValue(maxCm);
			cmPicker.setMinValue(minCm);
			// Example: 1 ft 0 in is 12 * 2.54 = 30.48, rounded to 30, and is raised here to 50.
			if (cm <= 50)
				cm = 50;
			cmPicker.setValue(cm);
			cmPicker.setFocusable(true);
			cmPicker.setFocusableInTouchMode(true);
			unitLabel.setText(getString(R.string.smartband_my_profile_metirc_unit));
			unitLabel.setVisibility(View.VISIBLE);
			footLabel.setVisibility(View.INVISIBLE);
			hintLeft.setVisibility(View.GONE);
			hintRight.setVisibility(View.GONE);
		} else if (unitSystem == UnitSystem.british && previousUnit == UnitSystem.british) {
			// The current values are read first so they can be put back after the ranges are
			// reapplied.
			int footVal = footPicker.getValue();
			int inchVal = inchPicker.getValue();
			footPicker.setMaxValue(maxFoot);
			footPicker.setMinValue(minFoot);
			footPicker.setValue(footVal);
			footPicker.setFocusable(true);
			footPicker.setFocusableInTouchMode(true);
			inchPicker.setMaxValue(maxInch);
			inchPicker.setMinValue(minInch);
			inchPicker.setValue(inchVal);
			inchPicker.setFocusable(true);
			inchPicker.setFocusableInTouchMode(true);
			unitLabel.setText(getString(R.string.str_inch));
			unitLabel.setVisibility(View.VISIBLE);
			footLabel.setText(getString(R.string.str_foot));
			footLabel.setVisibility(View.VISIBLE);
			hintLeft.setVisibility(View.VISIBLE);
			hintRight.setVisibility(View.VISIBLE);
		} else if (unitSystem == UnitSystem.metric && previousUnit == UnitSystem.metric) {
			int cm = cmPicker.getValue();
			cmPicker.setMaxValue(maxCm);
			cmPicker.setMinValue(minCm);
			cmPicker.setValue(cm);
			cmPicker.setFocusable(true);
			cmPicker.setFocusableInTouchMode(true);
			unitLabel.setText(getString(R.string.smartband_my_profile_metirc_unit));
			unitLabel.setVisibility(View.VISIBLE);
			footLabel.setVisibility(View.INVISIBLE);
			hintLeft.setVisibility(View.GONE);
			hintRight.setVisibility(View.GONE);
		}
	}
}
