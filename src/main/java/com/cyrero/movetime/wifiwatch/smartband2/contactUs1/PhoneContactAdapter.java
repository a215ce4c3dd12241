/*
 * Feeds PhoneContact rows to the phone ListView and maps side-bar letters to list positions. A row
 * shows a letter header only when it is the first non-pinned contact with that letter, and the
 * pinned entry always shows a blank header. Sections are the char codes of the sort letters rather
 * than indexes into getSections, which returns null.
 */
package com.cyrero.movetime.wifiwatch.smartband2.contactUs1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.smartings.util.TextUtil;

import java.util.List;

public class PhoneContactAdapter extends BaseAdapter implements SectionIndexer {
    private Context context;
    private List<PhoneContact> contacts = null;

    public PhoneContactAdapter(Context context, List<PhoneContact> numbers) {
        this.context = context;
        this.contacts = numbers;
    }

    /**
     * Keeps the given list itself, not a copy, and redraws; the activity passes either a filtered
     * list or its full list.
     */
    public void updateContacts(List<PhoneContact> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change when the list is filtered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        final PhoneContact contact = contacts.get(position);
        // Rows are inflated once and then reused; the ViewHolder stored in the tag saves the three
        // findViewById lookups on recycled views.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_official_phone_sort_listview1, null);
            viewHolder.catalogText = (TextView) convertView.findViewById(R.id.catalog);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.title);
            viewHolder.numberText = (TextView) convertView.findViewById(R.id.title_num);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (contact.isTop()) {
            viewHolder.catalogText.setVisibility(View.VISIBLE);
            viewHolder.catalogText.setText(" ");
        } else {
            // Puts a header only on the first row of a letter. With [pinned, Anhui A, Anqing A,
            // Beijing B], positions 1 and 3 show "A" and "B" while position 2 hides its header.
            if (position == getPositionForSection(getSectionForPosition(position))) {
                viewHolder.catalogText.setVisibility(View.VISIBLE);
                viewHolder.catalogText.setText(contact.getSortLetter());
            } else {
                viewHolder.catalogText.setVisibility(View.GONE);
            }
        }

        viewHolder.titleText.setText(this.contacts.get(position).getName());
        viewHolder.numberText.setText(this.contacts.get(position).getPhone());

        return convertView;

    }



    final static class ViewHolder {
        TextView catalogText;
        TextView titleText;
        TextView numberText;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int section) {
        for (int i = 0; i < getCount(); i++) {

            // Scans from the top for the first non-pinned contact whose uppercased first letter
            // equals the section char code, skipping blank letters. Returns -1 when none matches,
            // which the side-bar listener treats as no move.
            if (!TextUtil.isBlank(contacts.get(i).getSortLetter()) && !contacts.get(i).isTop()
                    && contacts.get(i).getSortLetter().toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the first char of the sort letter as an int, e.g. "B" gives 66, which is the
        // value getPositionForSection expects.
        return contacts.get(position).getSortLetter().charAt(0);
    }

}
