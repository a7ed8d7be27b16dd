package moe.feng.common.view.breadcrumbs.model;

import android.os.Parcelable;

import java.util.List;

/**
 * Stand-in for BreadcrumbsView's item type (not served): a crumb showing its selected entry.
 */
public interface IBreadcrumbItem<E> extends Iterable<E>, Parcelable {
    int getSelectedIndex();

    void setSelectedIndex(int selectedIndex);

    E getSelectedItem();

    void setSelectedItem(E selectedItem);

    List<E> getItems();

    void setItems(List<E> items);

    void setItems(List<E> items, int selectedIndex);

    boolean hasMoreSelect();
}
