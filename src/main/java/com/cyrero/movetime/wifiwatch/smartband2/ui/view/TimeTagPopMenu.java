/*
 * Shows a four-item popup below an anchor view each time the anchor is clicked, highlights the
 * item chosen last, and records that item's text. Clicking an item sets selectedIndex from the
 * item's view id, copies the item's label into selectedText and dismisses the popup. The dismiss
 * listener then runs the caller's callback, where getSelectedText returns the new choice.
 * setSelectedIndex lets the caller preset the choice before the popup is shown.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.util.FontUtil;

/**
 * Pop menu with 4 items displayed when time tag is clicked
 */
public class TimeTagPopMenu implements View.OnClickListener, PopupWindow.OnDismissListener {
    private Context     context;
    private PopupWindow popupWindow;
    private View        anchorView;
    private View        menu1;
    private View        menu2;
    private View        menu3;
    private View        menu4;
    /**
     * Valid values are 0 to 3 for menu1 to menu4; any other value leaves every item unhighlighted
     * in showAt and leaves selectedText unchanged.
     */
    private int         selectedIndex = 0;
    /**
     * Stays null until an item is clicked or setSelectedIndex is called with 0 to 3.
     */
    private String      selectedText  = null;
    private Runnable    dismissCallback;

    public TimeTagPopMenu(Context context, View anchorView, Runnable dismissCallback) {
        this.context = context;
        this.anchorView = anchorView;
        this.dismissCallback = dismissCallback;

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dashboard_time_tag_pop_menu, null);
        FontUtil.applyFont(view, context, 3);
        menu1 = view.findViewById(R.id.menu_1);
        menu2 = view.findViewById(R.id.menu_2);
        menu3 = view.findViewById(R.id.menu_3);
        menu4 = view.findViewById(R.id.menu_4);

        popupWindow = new PopupWindow(view,
                context.getResources().getDimensionPixelSize(R.dimen.dashboard_time_tag_popmenu_width),
                context.getResources().getDimensionPixelSize(R.dimen.dashboard_time_tag_popmenu_height));
        popupWindow.setBackgroundDrawable(new ColorDrawable()); // make the popup's outside touchable
        // The menu acts as its own item listener and dismiss listener. A later call to either
        // setter replaces this wiring, so clicks would stop updating selectedText or the dismiss
        // callback would stop running.
        this.setItemClickListener(this);
        this.setDismissListener(this);

        // bind popup menu display to anchor view click event
        anchorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each show recolours the items, so the highlight matches selectedIndex at the
                // moment of the click.
                showAt(TimeTagPopMenu.this.anchorView);
            }
        });
    }

    public void setItemClickListener(View.OnClickListener itemClickListener) {
        menu1.setOnClickListener(itemClickListener);
        menu2.setOnClickListener(itemClickListener);
        menu3.setOnClickListener(itemClickListener);
        menu4.setOnClickListener(itemClickListener);
    }

    public String getSelectedText() {
        return this.selectedText;
    }

    public void setDismissListener(PopupWindow.OnDismissListener dismissListener) {
        popupWindow.setOnDismissListener(dismissListener);
    }

    public void showAt(View anchor) {
        popupWindow.showAsDropDown(anchor);

        int selectedColor = context.getResources().getColor(R.color.dashboard_time_tag_selected);
        int unselectedColor = context.getResources().getColor(R.color.dashboard_time_tag_unselected);

        // When selectedIndex is 0 to 3, exactly one item gets the selected colour; for example,
        // index 2 colours menu3.
        menu1.setBackgroundColor(selectedIndex == 0 ? selectedColor : unselectedColor);
        menu2.setBackgroundColor(selectedIndex == 1 ? selectedColor : unselectedColor);
        menu3.setBackgroundColor(selectedIndex == 2 ? selectedColor : unselectedColor);
        menu4.setBackgroundColor(selectedIndex == 3 ? selectedColor : unselectedColor);

        // These flags are set after the popup is shown, and update() then applies them to the open
        // window so that a touch outside closes it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // A click from a view with none of the four ids keeps the previous index but still
        // re-reads the text and dismisses the popup.
        if (id == R.id.menu_1) {
            selectedIndex = 0;
        } else if (id == R.id.menu_2) {
            selectedIndex = 1;
        } else if (id == R.id.menu_3) {
            selectedIndex = 2;
        } else if (id == R.id.menu_4) {
            selectedIndex = 3;
        }

        updateSelectedText();
        dismiss();
    }

    /**
     * Looks up the label TextView inside the selected item on every call, so selectedText reflects
     * the label's current text.
     */
    private void updateSelectedText() {
        switch (selectedIndex) {
            case 0:
                selectedText = ((TextView)menu1.findViewById(R.id.menu_1_text_view)).getText().toString();
                break;
            case 1:
                selectedText = ((TextView)menu2.findViewById(R.id.menu_2_text_view)).getText().toString();
                break;
            case 2:
                selectedText = ((TextView)menu3.findViewById(R.id.menu_3_text_view)).getText().toString();
                break;
            case 3:
                selectedText = ((TextView)menu4.findViewById(R.id.menu_4_text_view)).getText().toString();
                break;
        }
    }

    @Override
    public void onDismiss() {
        // A null callback is allowed and is simply skipped.
        if (dismissCallback != null) {
            dismissCallback.run();
        }
    }

    /**
     * Does not recolour a popup that is already open; the new highlight appears on the next
     * showAt.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        updateSelectedText();
    }
}
