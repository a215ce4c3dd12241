/*
 * Presents several AppPickerAdapter instances as one flat list by joining their items end to end.
 * Positions are mapped by walking the child adapters in the order they were added and subtracting
 * each child's count until the position falls inside one. Counts are read live on every call, so a
 * child that grows or shrinks changes the mapping at once.
 */
package com.cyrero.movetime.wifiwatch.smartband2.notifications;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class NotificationsAdapter extends AppPickerAdapter {
    /**
     * Insertion order sets the combined positions: the first adapter's items come first, then the
     * next adapter's, and so on.
     */
    private List<AdapterEntry> entries = new ArrayList<AdapterEntry>();

    public void addAdapter(AppPickerAdapter adapter) {
        entries.add(new AdapterEntry(adapter));
    }

    @Override
    public Object getItem(int pos) {
        // Example: children with counts 3 and 5 and pos 4. Since 4 >= 3, pos becomes 1, and item 1
        // of the second child is returned.
        for (AdapterEntry entry : entries) {
            int count = entry.adapter.getCount();
            if (pos < count) {
                return entry.adapter.getItem(pos);
            } else {
                pos -= count;
            }
        }
        // Reached when pos is at or beyond the combined count, or when no adapter has been added.
        return null;
    }

    @Override
    public long getItemId(int pos) {
        // The id is the combined position, not the child's own id, so it shifts whenever an
        // earlier child's count changes.
        return pos;
    }

    @Override
    public int getCount() {
        // Recomputed from the children on every call, with nothing cached.
        int result = 0;
        for (AdapterEntry entry : entries) {
            result += entry.adapter.getCount();
        }
        return result;
    }

    @Override
    public View getView(int pos, View layout, ViewGroup parent) {
        // Uses the same mapping as getItem. The recycled layout goes to whichever child owns the
        // position.
        for (AdapterEntry entry : entries) {
            int count = entry.adapter.getCount();
            if (pos < count) {
                return entry.adapter.getView(pos, layout, parent);
            } else {
                pos -= count;
            }
        }
        return null;
    }

    @Override
    public void notifyDataSetChanged() {
        // Children are notified before this adapter, so observers of the combined list see the
        // children already refreshed.
        for (AdapterEntry entry : entries) {
            entry.adapter.notifyDataSetChanged();
        }
        super.notifyDataSetChanged();
    }

    class AdapterEntry {
        AppPickerAdapter adapter;

        AdapterEntry(AppPickerAdapter adapter) {
            this.adapter = adapter;
        }
    }
}
