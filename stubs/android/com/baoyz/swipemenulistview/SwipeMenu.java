// Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview): the menu of one row, filled by the
// SwipeMenuCreator for the row's view type.
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private final Context context;
    private final List<SwipeMenuItem> items = new ArrayList<>();
    private int viewType;

    public SwipeMenu(Context context) {
        this.context = context;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public SwipeMenuItem getMenuItem(int index) {
        return items.get(index);
    }

    public int getViewType() {
        return viewType;
    }

    void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Package-private in this stub, while the library's getMenuItems is public.
     */
    List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
