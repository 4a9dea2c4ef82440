/*
 * Adapts a menu to an ExpandableListView. rebuild copies the visible top-level items into groups
 * and the visible items of each one's submenu into a parallel list of children; later changes to
 * visibility show only after another rebuild. Group and child ids are the menu item ids, and
 * getItem and setCheckedMenuId work with those ids. bindView reuses views only when they come from
 * the same layout, and it sets title, icon, enabled look and checked background from the live item
 * on each redraw.
 */
package com.gallavio.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.gallavio.androidsync.R;

import java.util.Vector;

/**
 * Shows a menu in an ExpandableListView (the side drawer): each visible top-level item is a
 * group, the visible items of its submenu are the group's children. Groups and children are
 * identified by their menu item ids, and the item whose id was set with setCheckedMenuId is shown
 * as checked. The lists follow the menu's visibility as of the last {@link #rebuild()}; enabled
 * state, titles and icons are read at each redraw.
 */
public class ExpandableMenuAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final Menu menu;
    /**
     * groups and children are parallel: children.elementAt(i) holds the visible submenu items of
     * groups.elementAt(i), so both always have the same size.
     */
    private final Vector<MenuItem> groups = new Vector<MenuItem>();
    private final Vector<Vector<MenuItem>> children = new Vector<Vector<MenuItem>>();
    /**
     * Menu.NONE until setCheckedMenuId is called, so no item shows as checked unless one has that
     * id.
     */
    private int checkedMenuId = Menu.NONE;

    /**
     * @param context the context of the drawer
     * @param menu the menu to show
     */
    public ExpandableMenuAdapter(Context context, Menu menu) {
        this.context = context;
        this.menu = menu;
        rebuild();
    }

    /**
     * Reads again which items of the menu are visible. Call notifyDataSetChanged afterwards to
     * redraw the list.
     */
    public void rebuild() {
        groups.removeAllElements();
        children.removeAllElements();
        // A hidden top-level item is skipped along with its whole submenu. A visible item without
        // a submenu still gets an empty child list, so the indexes stay aligned.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            Vector<MenuItem> groupChildren = new Vector<MenuItem>();
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                for (int j = 0; j < subMenu.size(); j++) {
                    if (subMenu.getItem(j).isVisible()) {
                        groupChildren.addElement(subMenu.getItem(j));
                    }
                }
            }
            groups.addElement(item);
            children.addElement(groupChildren);
        }
    }

    /**
     * Marks the item with this menu id as the checked one.
     */
    public void setCheckedMenuId(int menuId) {
        checkedMenuId = menuId;
        // Redraws the list so that the new checked item shows at once.
        notifyDataSetChanged();
    }

    /**
     * @param menuId the menu id of a group or a child
     * @return the item with this id, or null
     */
    public MenuItem getItem(int menuId) {
        // Searches each group and then its children, in order, among the items visible at the last
        // rebuild; with duplicate ids the first match wins.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.elementAt(i).getItemId() == menuId) {
                return groups.elementAt(i);
            }
            Vector<MenuItem> groupChildren = children.elementAt(i);
            for (int j = 0; j < groupChildren.size(); j++) {
                if (groupChildren.elementAt(j).getItemId() == menuId) {
                    return groupChildren.elementAt(j);
                }
            }
        }
        return null;
    }

    /**
     * @param id an id given by getGroupId or getChildId
     * @return the item with this id, or null
     */
    public MenuItem getItem(long id) {
        // The ids from getGroupId and getChildId come from int item ids, so narrowing back to int
        // loses nothing.
        return getItem((int) id);
    }

    /**
     * @param groupId a menu group id
     * @return the position of the first group whose item has this group id, or -1
     */
    public int getGroupPositionOfMenuItem(int groupId) {
        for (int i = 0; i < groups.size(); i++) {
            // This compares the menu group id, not the item id. For example, an item with group id
            // 3 and item id 7 is found by 3 here, but by 7 through getItem.
            if (groups.elementAt(i).getGroupId() == groupId) {
                return i;
            }
        }
        return -1;
    }

    public int getGroupCount() {
        return groups.size();
    }

    public int getChildrenCount(int groupPosition) {
        return children.elementAt(groupPosition).size();
    }

    public MenuItem getGroup(int groupPosition) {
        return groups.elementAt(groupPosition);
    }

    public MenuItem getChild(int groupPosition, int childPosition) {
        return children.elementAt(groupPosition).elementAt(childPosition);
    }

    public long getGroupId(int groupPosition) {
        return getGroup(groupPosition).getItemId();
    }

    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getItemId();
    }

    public boolean hasStableIds() {
        // Stable ids hold only while menu item ids are unique among the visible items.
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).isEnabled();
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        return bindView(getGroup(groupPosition), R.layout.vwslidingmenugroup, convertView, parent);
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        return bindView(getChild(groupPosition, childPosition), R.layout.vwslidingmenuchild,
                convertView, parent);
    }

    private View bindView(MenuItem item, int layout, View convertView, ViewGroup parent) {
        View view = convertView;
        // The tag is the layout id, so a group view is never reused as a child view, or the
        // reverse. A view without that tag is inflated again.
        if (view == null || !Integer.valueOf(layout).equals(view.getTag())) {
            view = LayoutInflater.from(context).inflate(layout, parent, false);
            view.setTag(Integer.valueOf(layout));
        }
        TextView title = (TextView) view.findViewById(R.id.slidingmenu_lbltitle);
        ImageView icon = (ImageView) view.findViewById(R.id.slidingmenu_imgicon);
        title.setText(item.getTitle());
        icon.setImageDrawable(item.getIcon());
        boolean enabled = item.isEnabled();
        title.setEnabled(enabled);
        icon.setEnabled(enabled);
        // Disabled items are drawn at half opacity, on top of the disabled state of the title and
        // icon.
        view.setAlpha(enabled ? 1f : 0.5f);
        // Checked is decided by item id, so a group and a child that share the checked id both
        // show as checked.
        view.setSelected(item.getItemId() == checkedMenuId);
        view.setBackgroundResource(item.getItemId() == checkedMenuId
                ? R.color.slidingmenu_checked_background : android.R.color.transparent);
        return view;
    }
}
