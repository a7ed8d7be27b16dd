package moe.feng.common.view.breadcrumbs;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import moe.feng.common.view.breadcrumbs.model.IBreadcrumbItem;

/**
 * Stand-in for BreadcrumbsView (not served): a row of clickable crumbs, each showing its item's
 * selected entry; tapping one reports its position to the callback.
 */
public class BreadcrumbsView extends HorizontalScrollView {
    private final LinearLayout row;
    private final List<IBreadcrumbItem> items = new ArrayList<>();
    private BreadcrumbsCallback callback;

    public BreadcrumbsView(Context context) {
        super(context);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setCallback(BreadcrumbsCallback callback) {
        this.callback = callback;
    }

    public List<IBreadcrumbItem> getItems() {
        return items;
    }

    public IBreadcrumbItem getCurrentItem() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public void addItem(IBreadcrumbItem item) {
        items.add(item);
        refresh();
    }

    /** Removes the crumb at firstRemovePos and every one after it. */
    public void removeItemAfter(int firstRemovePos) {
        while (items.size() > firstRemovePos)
            items.remove(items.size() - 1);
        refresh();
    }

    public void removeLastItem() {
        if (!items.isEmpty())
            items.remove(items.size() - 1);
        refresh();
    }

    private void refresh() {
        row.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            TextView crumb = new TextView(getContext());
            crumb.setPadding(16, 8, 16, 8);
            crumb.setText((i > 0 ? "› " : "") + items.get(i).getSelectedItem());
            // Crumbs here offer no popup and onItemChange is never called, unlike BreadcrumbsView,
            // where a crumb with more entries opens a list and reports the pick through
            // onItemChange.
            crumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.onItemClick(BreadcrumbsView.this, position);
                }
            });
            row.addView(crumb);
        }
    }
}
