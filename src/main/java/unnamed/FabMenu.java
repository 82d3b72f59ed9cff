/*
 * Collects menu entries in a Builder. Once show() runs, each tap on the given view builds a fresh
 * AlertDialog of text rows with icons and thin gray separator lines. Tapping a row dismisses the
 * dialog and passes the tapped view and the entry's position among non-separator entries to the
 * listener. Entries and the listener are read at tap time, so changes made after show() appear on
 * the next tap.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The floating button's menu. After show(), a tap on the button opens the items in the order they
 * were added; choosing one calls the listener with the item's index among the items.
 */
public class FabMenu {

    public interface OnMenuItemClickListener {
        void onMenuItemClick(View view, int id);
    }

    public static class Builder {
        public final Activity activity;
        public final View fab;
        /** The items in order; null stands for a separator. */
        public final List<MenuItemData> entries = new ArrayList<>();
        /**
         * The listener may stay null; row taps then only dismiss the dialog.
         */
        public OnMenuItemClickListener listener;

        public Builder(Activity activity, View fab) {
            this.activity = activity;
            this.fab = fab;
        }

        public Builder addItem(MenuItemData item) {
            entries.add(item);
            return this;
        }

        public Builder addSeparator() {
            entries.add(null);
            return this;
        }

        public Builder setOnMenuItemClickListener(OnMenuItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public void show() {
            // show() only attaches the click listener, replacing any listener the view had;
            // nothing is displayed until the view is tapped.
            fab.setOnClickListener(v -> open());
        }

        private void open() {
            LinearLayout list = new LinearLayout(activity);
            list.setOrientation(LinearLayout.VERTICAL);
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(list);
            AlertDialog dialog = new AlertDialog.Builder(activity).setView(scroll).create();
            // This is 12 dp in pixels, used for the row padding and the gap between icon and
            // title.
            int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
            int index = 0;
            for (MenuItemData item : entries) {
                if (item == null) {
                    View line = new View(activity);
                    line.setBackgroundColor(Color.LTGRAY);
                    list.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    continue;
                }
                // Separators take no number: item, separator, item gives ids 0 and 1.
                final int id = index++;
                TextView row = new TextView(activity);
                row.setText(item.title);
                // iconRes is a drawable resource id placed on the row's left; 0 shows no icon.
                row.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
                row.setCompoundDrawablePadding(padding);
                row.setPadding(padding, padding, padding, padding);
                row.setOnClickListener(v -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onMenuItemClick(v, id);
                    }
                });
                list.addView(row);
            }
            dialog.show();
        }
    }
}
