/*
 * Shows the remembered account names in a focusable popup list anchored below the user name field.
 * setItems refills the list that the adapter reads, show opens the popup, and a tap on a name
 * fills the user name field, empties the password field and closes the popup.
 */
package com.cyrero.movetime.common.view.app;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down under the user name field listing the remembered account names. Picking one puts it in
 * the user name field and empties the password field.
 */
public class UserListPopup {
    private final EditText userEdit;
    private final EditText passwordEdit;
    private final PopupWindow popup;
    private final ArrayAdapter<String> adapter;
    /**
     * The adapter keeps this same list, so setItems changes it in place and then notifies the
     * adapter.
     */
    private final List<String> items = new ArrayList<>();

    public UserListPopup(Activity activity, EditText userEdit, EditText passwordEdit, int width) {
        this.userEdit = userEdit;
        this.passwordEdit = passwordEdit;
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            UserListPopup.this.userEdit.setText(items.get(position));
            // Puts the cursor at the end of the chosen name.
            UserListPopup.this.userEdit.setSelection(UserListPopup.this.userEdit.getText().length());
            UserListPopup.this.passwordEdit.setText("");
            dismiss();
        });
        // Passing true makes the popup focusable. Together with setOutsideTouchable on the next
        // line, a touch outside the popup closes it.
        popup = new PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
    }

    /**
     * The names are copied into the list, so later changes to the caller's list do not reach the
     * popup.
     */
    public void setItems(List<String> names) {
        items.clear();
        items.addAll(names);
        adapter.notifyDataSetChanged();
    }

    public void show() {
        popup.showAsDropDown(userEdit);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }
}
