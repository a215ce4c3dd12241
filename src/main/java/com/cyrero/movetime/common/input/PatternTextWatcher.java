/*
 * Keeps an EditText's text matching a regular expression. beforeTextChanged saves the text and
 * selection, and afterTextChanged restores them whenever the edited text fails to match the whole
 * pattern.
 */
package com.cyrero.movetime.common.input;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class PatternTextWatcher implements TextWatcher {
    private EditText editText;
    private String pattern;
    private String textBeforeChange;
    private int selectionStartBefore;
    private int selectionEndBefore;

    public PatternTextWatcher(String pattern, EditText editText) {
        this.pattern = pattern;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        this.textBeforeChange = s.toString();
        this.selectionStartBefore = editText.getSelectionStart();
        this.selectionEndBefore = editText.getSelectionEnd();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String afterValue = s.toString();
        // Empty text and an empty pattern are always accepted. String.matches needs the entire
        // string to match, not just a part of it.
        if (!afterValue.isEmpty() && !pattern.isEmpty() && !afterValue.matches(pattern)) {
            // The saved selection is copied first, because setText calls beforeTextChanged again
            // and overwrites the fields.
            int start = selectionStartBefore;
            int end = selectionEndBefore;
            editText.setText(textBeforeChange);
            editText.setSelection(start,end);
        }
    }
}
