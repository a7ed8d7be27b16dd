/*
 * Breadcrumb entry for one folder. It stores a display name and a path, and presents the name as
 * its single item, always selected at index 0. The selection and item setters ignore their
 * arguments. Parcelling writes and reads both strings in the same order.
 */
package com.obnenor.bkrestore.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import moe.feng.common.view.breadcrumbs.model.IBreadcrumbItem;

/**
 * Simple Breadcrumb Item
 */
public class SimplePathBreadcrumbItem implements IBreadcrumbItem<String> {

    /**
     * Shown text, and also the only item returned by getItems, getSelectedItem and iterator.
     */
    public String displayName;
    /**
     * Carried through parcelling but read by no breadcrumb method here.
     */
    public String path;

    public SimplePathBreadcrumbItem(String folder, String path) {
        displayName = folder;
        this.path = path;
    }

    /**
     * Reads must follow the order used by writeToParcel: displayName, then path.
     */
    private SimplePathBreadcrumbItem(Parcel in) {
        this.displayName = in.readString();
        this.path = in.readString();
    }

    @Override
    public int getSelectedIndex() {
        return 0;
    }

    @Override
    public void setSelectedIndex(int i) {

    }

    @Override
    public String getSelectedItem() {
        return displayName;
    }

    @Override
    public void setSelectedItem(String s) {

    }

    @Override
    public List<String> getItems() {
        // Builds a fresh list on each call, so changing it does not alter this item.
        return new ArrayList<>(Arrays.asList(displayName));
    }

    @Override
    public void setItems(List<String> list) {
    }

    @Override
    public void setItems(List<String> list, int i) {

    }

    @Override
    public boolean hasMoreSelect() {
        return false;
    }

    @Override
    public Iterator iterator() {
        return new ArrayList<>(Arrays.asList(displayName)).iterator();
    }

    public static final Parcelable.Creator<SimplePathBreadcrumbItem> CREATOR
            = new Parcelable.Creator<SimplePathBreadcrumbItem>() {
        public SimplePathBreadcrumbItem createFromParcel(Parcel in) {
            return new SimplePathBreadcrumbItem(in);
        }

        public SimplePathBreadcrumbItem[] newArray(int size) {
            return new SimplePathBreadcrumbItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.displayName);
        out.writeString(this.path);
    }
}
