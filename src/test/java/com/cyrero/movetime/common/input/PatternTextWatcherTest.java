/*
 * Checks that PatternTextWatcher reverts any edit that leaves the text outside its regex, here
 * zero to three digits, while accepted edits, including clearing to empty, are kept.
 */
package com.cyrero.movetime.common.input;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatternTextWatcherTest {

    @Test
    public void editsThatBreakThePatternAreUndone() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.addTextChangedListener(new PatternTextWatcher("\\d{0,3}", edit));

        edit.getText().append("12");
        // The letter breaks the pattern, so the text goes back to "12" and the cursor sits after
        // it.
        edit.getText().append("a");
        assertEquals("12", edit.getText().toString());
        assertEquals(2, edit.getSelectionStart());

        edit.getText().append("3");
        // A fourth digit exceeds the {0,3} limit and is dropped.
        edit.getText().append("4");
        assertEquals("123", edit.getText().toString());

        edit.getText().clear();
        assertEquals("", edit.getText().toString());
    }
}
