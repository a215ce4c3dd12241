/*
 * Builds one vertical cell for each entry of matching image and text lists, with the image above a
 * centred black caption, for an AdapterView. getCount follows the image list, so the text list
 * must have at least as many entries. Every cell stores its position as its tag and shares the one
 * click listener, which can read the tag to learn which entry was tapped.
 */
package com.cyrero.movetime.wifiwatch.smartband2.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;

import java.util.List;

public class TextImageAdapter extends BaseAdapter {

    private Context              context;
    private List<Drawable>       images;
    private List<String>         texts;
    /**
     * Set on every cell built by getView; the clicked view's tag holds that cell's position.
     */
    private View.OnClickListener clickListener;

    public TextImageAdapter(Context context, List<String> texts, List<Drawable> images, View.OnClickListener clickListener) {
        this.context = context;
        this.texts = texts;
        this.images = images;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        // The count comes from images alone, so texts.get(i) in getView throws if texts is
        // shorter.
        return images.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself instead of a data item.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A new cell is built on every call, and convertView is never reused.
        LinearLayout linearLayout = new LinearLayout(context);

        // getDimension gives pixels as a float and the cast truncates, so 48.7 becomes 48; the
        // same value is used for width and height, which makes the image square.
        int image_size = (int) (context.getResources().getDimension(R.dimen.popup_window_show_image));
        Log.d("log","jdoe add getView " + image_size);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);

        TextView textView = new TextView(context);

        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(layoutParams);

        // long texts are cut to 20 characters
        if (texts.get(i).length() > 20){
            // A 25-character text shows its first 20 characters plus "...", 23 in all, while a
            // text of exactly 20 is shown whole.
            textView.setText(texts.get(i).substring(0, 20) + "...");
        }else{
            textView.setText(texts.get(i));
        }
        textView.setTextColor(Color.BLACK);

        ImageView imageView = new ImageView(context);
        ViewGroup.LayoutParams layParams = new ViewGroup.LayoutParams(image_size,
                image_size);
        imageView.setLayoutParams(layParams);
        imageView.setImageDrawable(images.get(i));

        // In the vertical layout, the order of these calls puts the image above the text.
        linearLayout.addView(imageView);
        linearLayout.addView(textView);

        linearLayout.setTag(i);
        linearLayout.setOnClickListener(clickListener);

        return linearLayout;
    }
}
