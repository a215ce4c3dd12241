/*
 * Stands in for android.databinding.adapters.TextViewBindingAdapter of the Android data-binding
 * adapters library (not served on Maven Central): sets a bound text only when it differs, so that an
 * edit field keeps its cursor when the model echoes back what the user typed.
 */
package android.databinding.adapters;

import android.widget.TextView;

public class TextViewBindingAdapter {

    public static void setText(TextView view, CharSequence text) {
        CharSequence oldText = view.getText();
        if (text == oldText || (text == null && oldText.length() == 0)) {
            return;
        }
        if (text != null && oldText != null && text.toString().equals(oldText.toString())) {
            return;
        }
        view.setText(text);
    }
}
