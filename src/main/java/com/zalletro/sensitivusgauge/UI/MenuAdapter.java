/*
 * Drives a navigation drawer list from string entries, each either a "-" separator or
 * "<id>:<flags>:<text>". setFilter recomputes each item's enabled and visible flags from its flag
 * characters, and setItemChecked changes check marks. Both then rebuild visibleIndexes, the map
 * from list position to item index that the adapter getters read. When the set of visible checked
 * items goes from empty to non-empty or back, the OnAnyCheckedListener is told.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.R;

public class MenuAdapter extends BaseAdapter {
    private final Context context;
    private final DrawerItem[] items;
    private final short[] visibleIndexes;
    private int           visibleCount;
    /**
     * Holds the last applied filter with its upper-case copy appended, so a repeated setFilter
     * call with the same text does no work.
     */
    private String filter;
    private OnAnyCheckedListener listener;
    private boolean anyChecked;

    public MenuAdapter(Context ctx, String[] menuArray) {
        visibleCount = 0;
        listener = null;
        anyChecked = false;
        context = ctx;
        visibleIndexes = new short[menuArray.length];
        items = new DrawerItem[menuArray.length];
        filter = "";
        for (int i = 0; i < menuArray.length; ++i) {
            DrawerItem item = new DrawerItem();
            String itemEncoded = menuArray[i];
            item.enabled = true;
            item.visible = true;
            // Separators keep id 0 and a null matchChars, so the filter never hides or disables
            // them.
            if (itemEncoded.equals("-")) {
                item.text = itemEncoded;
            } else {
                // For example "7:aB:Settings" gives id 7, flags "aB" and text "Settings". Text
                // containing ':' splits into more than three parts and is rejected, and a
                // non-numeric id makes parseInt throw NumberFormatException.
                String[] sections = itemEncoded.split(":");
                if (sections.length != 3) {
                    throw new IllegalArgumentException("Menu items must follow this pattern: <id>:<flags>:Text");
                }
                int id = Integer.parseInt(sections[0]);
                if (id < 0) {
                    throw new IllegalArgumentException("Menu items cannot have id 0");
                }
                item.id = id;
                item.matchChars = sections[1];
                item.text = sections[2];
            }
            items[i] = item;
        }
        // force a filter mismatch so that the initial empty filter is applied
        filter = "!";
        setFilter("");
        // Needed even after setFilter: it only rebuilds when some flag changed, and with no flag
        // characters on any item nothing changes, which would leave visibleCount at 0.
        rebuildVisibleIndexes();
    }

    private void rebuildVisibleIndexes() {
        visibleCount = 0;
        for (short i = 0; i < items.length; ++i) {
            if (items[i].visible) {
                visibleIndexes[visibleCount] = i;
                ++visibleCount;
            }
        }
    }

    public boolean isAnyChecked() {
        return anyChecked;
    }

    @Override
    public int getCount() {
        return visibleCount;
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < visibleCount) {
            return items[visibleIndexes[position]].text;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (position >= 0 && position < visibleCount) {
            return items[visibleIndexes[position]].id;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        short realIndex = visibleIndexes[position];
        // A text starting with '#' is drawn from the layout named by the rest of the text; any
        // other text uses the standard row layout.
        if (items[realIndex].text.startsWith("#")) {
            return getLayoutItemView(realIndex, convertView);
        } else {
            return getTextItemView(realIndex, convertView);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        if (position >= 0 && position < visibleCount) {
            return items[visibleIndexes[position]].enabled;
        }
        return false;
    }

    /**
     * Updates every item whose id equals itemId, so duplicate ids change together. In the same
     * pass it ORs checked-and-visible over all items after their update. Nothing is rebuilt or
     * reported unless some checked flag actually changed.
     */
    void setItemChecked(int itemId, boolean checked) {
        boolean changed = false;
        boolean firstChecked = false;
        for (DrawerItem item: items) {
            if (item.id == itemId) {
                if (item.checked != checked) {
                    item.checked = checked;
                    changed = true;
                }
            }
            firstChecked |= item.checked & item.visible;
        }
        if (changed) {
            rebuildVisibleIndexes();
            notifyDataSetChanged();
            if (anyChecked != firstChecked) {
                anyChecked = firstChecked;
                if (listener != null) {
                    listener.onAnyChecked(anyChecked);
                }
            }
        }
    }

    private View getLayoutItemView(int position, View convertView) {
        Context appContext = PowerMeterApp.getAppContext();
        String layoutIdent = items[position].text.substring(1);
        int layoutId = appContext.getResources().getIdentifier(layoutIdent, "layout", appContext.getPackageName());
        View result = convertView;
        if (result != null) {
            Object tag = result.getTag();
            // A recycled view is reused only if its tag shows it came from this same layout;
            // otherwise a fresh one is inflated and tagged with the layout name.
            if (tag == null || !(tag instanceof String) || !layoutIdent.equals((String)tag)) {
                result = null;
            }
        }
        if (result == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            result = inflater.inflate(layoutId, null);
            result.setTag(layoutIdent);
        }
        return result;
    }

    private View getTextItemView(int position, View convertView) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout result;
        // Any recycled LinearLayout is reused, and its text, enabled state and dot are overwritten
        // for this item.
        if (convertView != null && convertView instanceof LinearLayout) {
            result = (LinearLayout)convertView;
        } else {
            result = (LinearLayout)inflater.inflate(R.layout.left_drawer_item, null);
        }
        TextView text = (TextView)result.findViewById(R.id.left_drawer_item_text);
        if (text != null) {
            text.setText(items[position].text);
            text.setEnabled(items[position].enabled);
        }
        ImageView dot = (ImageView)result.findViewById(R.id.left_drawer_item_dot);
        if (dot != null) {
            int itemState = items[position].checked ? View.VISIBLE : View.GONE;
            dot.setVisibility(itemState);
        }
        return result;
    }

    public void setListener(OnAnyCheckedListener listener) {
        this.listener = listener;
    }

    private void notifyAnyChecked(boolean checked) {
        if (anyChecked != checked) {
            anyChecked = checked;
            if (listener != null) {
                listener.onAnyChecked(anyChecked);
            }
        }
    }

    public void setFilter(String newFilter) {
        // Lower-case filter letters thus also satisfy the matching upper-case flags, e.g. "ab"
        // becomes "abAB".
        newFilter = newFilter + newFilter.toUpperCase();
        if (filter.equals(newFilter)) return;
        filter = newFilter;

        boolean changed = false;
        boolean firstChecked = false;
        for (DrawerItem item: items) {
            boolean enabled = true;
            boolean visible = true;
            String matchChars = item.matchChars;
            if (matchChars != null) {
                // The first flag character missing from the filter decides: a missing upper-case
                // letter only disables the item, and any other missing character hides and
                // disables it. With filter "a" (stored "aA"), flags "aB" give visible but
                // disabled, while flags "b" give hidden.
                for (int i = 0; i < matchChars.length(); ++i) {
                    char ch = matchChars.charAt(i);
                    if (filter.indexOf(ch) < 0) {
                        if (ch >= 'A' && ch <= 'Z') {
                            enabled = false;
                            break;
                        } else {
                            visible = false;
                            enabled = false;
                            break;
                        }
                    }
                }
            }
            if (item.enabled != enabled) {
                item.enabled = enabled;
                changed = true;
            }
            if (item.visible != visible) {
                item.visible = visible;
                changed = true;
            }
            // Uses the new visible value, so a checked item that just became hidden no longer
            // counts.
            firstChecked |= visible & item.checked;
        }
        if (changed) {
            rebuildVisibleIndexes();
            notifyDataSetChanged();
            notifyAnyChecked(firstChecked);
        }
    }

    class DrawerItem {
        public int id;
        public boolean enabled;
        public boolean visible;
        public boolean checked;
        public String text;
        public String matchChars;
    }

    public interface OnAnyCheckedListener {
        void onAnyChecked(boolean anyChecked);
    }
}
