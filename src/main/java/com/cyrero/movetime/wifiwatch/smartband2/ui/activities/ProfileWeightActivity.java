/*
 * Lets the user pick a body weight in kilograms or pounds and always stores it in kilograms.
 * onCreate reads the stored weight and unit, then calls applyUnit to choose one of two
 * NumberPickers and set its range, then wires the listeners. The unit buttons call applyUnit with
 * the new unit while currentUnit still holds the old one, so applyUnit knows which way to convert
 * the shown value. The two float caches keep the unrounded converted weight so switching back and
 * forth does not drift. Saving reads the picker's text field, clamps it, converts pounds to
 * kilograms, and writes the weight, the unit and a profile flag before finishing.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.activities;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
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
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

public class ProfileWeightActivity extends BaseActivity {

    private static final String TAG = "ProfileWeightActivity";

    /**
     * Bounds of the active picker, rewritten by applyUnit: 2..453 for kilograms, 4..999 for pounds
     * (453 × 2.20462 ≈ 998.7, rounded).
     */
    private int minValue;
    protected int maxValue;

	/**
	 * Last value reported by a picker or read from its text field; save falls back to it when the
	 * text field is empty.
	 */
	private String lastInput = "";
	
	/**
	 * Value shown when the stored weight falls outside the active range; only onCreate sets it.
	 */
	private int defaultWeight;
	
	private NumberPicker metricPicker;
	private NumberPicker britishPicker;
    /**
     * Whichever of the two pickers is visible; applyUnit reassigns it.
     */
    private NumberPicker picker;
    
    private LinearLayout unitLayout;
    private Button metricButton;
    private Button britishButton;
    private int selectedColor  = 0xFF33B5E5;
    private int unselectedColor  = 0xFF6E6E6E;
    /**
     * unit is the unit being switched to and later saved; currentUnit is the unit the picker
     * showed before the latest switch, and applyUnit compares the two to decide the direction of
     * conversion.
     */
    private UnitSystem unit = UnitSystem.metric;
    private UnitSystem currentUnit = UnitSystem.metric;
    
    private int minKg = 2;
    private int maxKg = 453;
    /**
     * Unrounded weight from the last conversion into that unit; 0 means nothing is cached. The
     * picker listeners, save and cancel reset it.
     */
    private float metricWeightCache = 0;
    private float britishWeightCache = 0;
    
	private EditText inputField;
	private TextView weightLabel;
	
	private ImageView saveButton;
	private ImageView cancelButton;
	
	private UserPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile_weight_numberpicker);
        
        prefs = UserPreferences.getInstance(this);
        cancelButton = (ImageView) findViewById(R.id.cancel_button);
        saveButton = (ImageView) findViewById(R.id.set_save);
        
        weightLabel = (TextView) findViewById(R.id.profile_weight_text2);
        
	    unitLayout = (LinearLayout)findViewById(R.id.unit_transfer);
	    unitLayout.setVisibility(View.VISIBLE);
	    metricButton =(Button) findViewById(R.id.metric_unit);
	    britishButton =(Button) findViewById(R.id.british_unit);
	    
		// Stored weight as an int; 0 is treated as unset.
		int weight = prefs.getWeight();

		//The default value is different between
		//men and women.
		if ( 0 == weight ) {
		    if( prefs.getGender() == Gender.male)
		        weight = 70;
		    else
		    	weight = 50;
		}
	    
		metricButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	unit= UnitSystem.metric;
	        	metricButton.setTextColor(selectedColor);
	        	britishButton.setTextColor(unselectedColor);
	        	
	        	picker.destroyDrawingCache();
	        	// applyUnit has to run before currentUnit is updated, because it reads currentUnit
	        	// as the unit being converted from.
	        	applyUnit(unit);
	        	
	            currentUnit = UnitSystem.metric;
	        }
	    });
	    
	    britishButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	unit= UnitSystem.british;
	        	metricButton.setTextColor(unselectedColor);
	        	britishButton.setTextColor(selectedColor);
	        	
	        	picker.destroyDrawingCache();
	        	applyUnit(unit);
	            currentUnit = UnitSystem.british;
	        }
	    });
	    
        metricPicker = (NumberPicker) findViewById(R.id.numberPicker_integer);
        britishPicker = (NumberPicker) findViewById(R.id.numberPicker_integer_british);
	    
        if ( prefs.getUnitSystem() == UnitSystem.metric )
        {
        	metricButton.setTextColor(selectedColor);
        	britishButton.setTextColor(unselectedColor);
        	
            defaultWeight = 70;
            
            weightLabel.setText(getString(R.string.smartband_my_profile_weight));
            
            picker = metricPicker;
        }
        else if ( prefs.getUnitSystem() == UnitSystem.british )
        {
        	britishButton.setTextColor(selectedColor);
        	metricButton.setTextColor(unselectedColor);
        	
            // 154.3234 is 70 × 2.20462, so this rounds to 154 pounds. The shown weight is
            // re-derived from the exact kilogram value, e.g. 68.0 kg × 2.20462 = 149.9 → 150,
            // replacing the int weight and any gender default.
            defaultWeight = (int) Math.round(154.3234);
            weight = (int) Math.round(prefs.getExactWeight() * 2.20462);
            
            weightLabel.setText(getString(R.string.smartband_my_profile_weight_unit));
            
            picker = britishPicker;
        }
        // Both units are equal here, so applyUnit only sets the range and keeps the picker's
        // current value.
        unit = prefs.getUnitSystem();
        currentUnit = prefs.getUnitSystem();
        
        applyUnit(unit);
    
        //set the weight
        if ((weight <= maxValue) && (weight >= minValue)) {
            // The range check uses the bounds applyUnit just set; e.g. a computed 0 pounds is
            // below 4, so the default is shown instead.
            picker.setValue(weight);     
        }
        else
        {
            picker.setValue(defaultWeight);
        }
		
		metricPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            
            @Override
            public void onValueChange(NumberPicker view, int oldValue, int newValue) {
            	// A manual change drops the cached unrounded value, so the next unit switch
            	// converts from what the picker now shows.
            	lastInput = ""+newValue;
            	metricWeightCache = 0;
            	
            }
		});
		
		britishPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            
            @Override
            public void onValueChange(NumberPicker view, int oldValue, int newValue) {
            	lastInput = ""+newValue;
            	britishWeightCache= 0;
            }
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				float sendwightvalue = 0;
				int weightValue = 0;
				
				// inputField belongs to the picker chosen by the last applyUnit call, so the typed
				// text is in the active unit. The field takes number input, and the parsed text is
				// expected to hold digits only.
				String input = inputField.getText().toString();
				Log.d(TAG, "tomwiget1:"+lastInput);
				if (!input.equals("")) {
					lastInput = input;
				}
				else
					input = lastInput;
				
				Logger.d(TAG, "input weight count:" + input);

				weightValue = Integer.valueOf(input);
				
				// Clamps to the active range, e.g. 500 kg becomes 453.
				if ( weightValue < minValue )
					weightValue = minValue;
				else if ( weightValue > maxValue )
					weightValue = maxValue;

				picker.setValue(weightValue);
			    if ( unit == UnitSystem.metric )
			    {
			    	sendwightvalue = weightValue;
			    }
			    else if ( unit == UnitSystem.british )
			    {
			    	// Pounds are converted back to kilograms: 151 lb / 2.20462 ≈ 68.49 kg.
			    	sendwightvalue = (float) (weightValue/2.20462);
			    }
			    
			    if (unit != prefs.getUnitSystem())
				{
				    prefs.setUnitSystem(unit);
				}
				prefs.setWeight(sendwightvalue);
				metricWeightCache = 0;
            	britishWeightCache= 0;
				
			    Logger.d(TAG, "weightValuetest:" + String.valueOf(unit));
			    
			    Logger.d(TAG, "weight1:" + sendwightvalue);
			    
			    // Marks the weight as set, one of the five profile flags PersonalInfoActivity checks.
			    SyncPreferences.getInstance(ProfileWeightActivity.this).setProfileWeightFlag(true);
				finish();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                metricWeightCache = 0;
                britishWeightCache = 0;
				finish();
			}
		});
		
		// Keeps the picker's internal text field for save; applyUnit refetches it whenever the
		// visible picker changes.
		inputField = (EditText) picker.findViewById(
				R.id.np__numberpicker_input);
		inputField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        lastInput = inputField.getText().toString();
        
        Log.d(TAG, "tomwiget:"+lastInput);
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    
    // switches the visible picker and converts the shown value between kilograms and pounds
    private void applyUnit(UnitSystem unit) {
        // Sets the bounds and the picker for the target unit first. It then picks the value from
        // how currentUnit (old) relates to unit (new).
        int weightValue = 0;
        
        if ( unit == UnitSystem.british )
        {
            // Pound bounds come from the kilogram bounds: 2 × 2.20462 → 4, 453 × 2.20462 → 999.
            minValue = (int) Math.round(minKg * 2.20462);
            maxValue = (int) Math.round(maxKg * 2.20462);
            
            picker = britishPicker;

            //set label text 
            weightLabel.setText(getString(R.string.smartband_my_profile_weight_unit));

            britishPicker.setVisibility(View.VISIBLE);
            metricPicker.setVisibility(View.GONE);
        }
        else if ( unit == UnitSystem.metric )
        {
            minValue = minKg;
            maxValue = maxKg;
            
            picker = metricPicker;
            
            //set label text 
            weightLabel.setText(getString(R.string.smartband_my_profile_weight));
            
            metricPicker.setVisibility(View.VISIBLE);
            britishPicker.setVisibility(View.GONE);
            
        }

        if (picker != null) {
            // Kilograms to pounds. With no metric cache, the metric picker's value is converted,
            // e.g. 70 → 154.3234, shown as 154. The exact product is kept in britishWeightCache
            // for the way back.
            if ((currentUnit == UnitSystem.metric) && (unit == UnitSystem.british)) {
                if (0 == metricWeightCache) {
                    weightValue = (int) Math.round(metricPicker.getValue() * 2.20462);
                    metricPicker.getValue();
                    
                    britishWeightCache = (float) (metricPicker.getValue() * 2.20462);
                    Logger.d(TAG, "tomweightt1:" + weightValue);
                    Logger.d(TAG, "tomweightt2:" + britishWeightCache);
                }
                else {
                    // A nonzero metric cache means the kilograms came from an earlier
                    // pounds-to-kilograms switch. Converting that float instead of the rounded
                    // picker value returns the original pounds: 151 lb → 68.49 kg, shown as 68,
                    // then back to 151 rather than 68 × 2.20462 ≈ 150.
                    weightValue = (int) Math.round(metricWeightCache * 2.20462);
                    britishWeightCache = (float) (metricWeightCache * 2.20462);
                    
                    Logger.d(TAG, "tomweightt3:" + weightValue);
                    Logger.d(TAG, "tomweightt4:" + britishWeightCache);
                }
            }
            else if ((unit == UnitSystem.metric) && (currentUnit == UnitSystem.british)) {
                // Pounds to kilograms mirrors the branch above, filling metricWeightCache with the
                // unrounded kilograms.
                if (  0 == britishWeightCache) {
                    weightValue = (int) Math.round(britishPicker.getValue() / 2.20462);
                    metricWeightCache = (float) (britishPicker.getValue() / 2.20462);
                    
                    Logger.d(TAG, "tomweightt5:" + weightValue);
                    Logger.d(TAG, "tomweightt6:" + metricWeightCache);
                    Logger.d(TAG, "tomweightt10:" + britishWeightCache);
                }
                else {
                    weightValue = (int) Math.round(britishWeightCache / 2.20462);
                    metricWeightCache = (float) (britishWeightCache / 2.20462);
                    
                    Logger.d(TAG, "tomweightt7:" + weightValue);
                    Logger.d(TAG, "tomweightt9:" + britishWeightCache);  
                    Logger.d(TAG, "tomweightt8:" + metricWeightCache);
                }
                
            }else if((unit == UnitSystem.british) && (currentUnit == UnitSystem.british)) {
                // No switch, so the visible picker keeps its own value.
                weightValue = britishPicker.getValue();
                Log.d(TAG, "setCurrentUnit 76");
            }else if((unit == UnitSystem.metric) && (currentUnit == UnitSystem.metric)) {
                weightValue = metricPicker.getValue();
                Log.d(TAG, "setCurrentUnit 67");
            }
            
            Logger.d(TAG, "weight2:" + weightValue);
            picker.setMaxValue(maxValue);
            picker.setMinValue(minValue);
            picker.setValue(weightValue);            
            picker.setFocusable(true);
            picker.setFocusableInTouchMode(true);
            
            // Refetches the text field from the now-visible picker so that save and lastInput read
            // the active unit.
            inputField = (EditText) picker.findViewById(R.id.np__numberpicker_input);
            inputField.setRawInputType(InputType.TYPE_CLASS_NUMBER);            
            lastInput = inputField.getText().toString();
        }
    }
    

}
