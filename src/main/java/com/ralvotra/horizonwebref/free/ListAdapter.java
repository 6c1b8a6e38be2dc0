/*
 * Supplies a list view with one view per map in a list of string maps. The map's "itemType" value
 * picks between a header layout and a row layout. getView inflates a view only when no recycled
 * view is passed in, and keeps the found child views in a holder stored as the view's tag. A row
 * shows its "title" text and a drawable looked up from its "image" value, while a header shows a
 * fixed string resource.
 */
package com.ralvotra.horizonwebref.free;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

class ListAdapter extends BaseAdapter {

    private ArrayList<HashMap<String, String>> items;
    /**
     * Static, so all instances share it; each new adapter replaces it with an inflater from the
     * activity it was given.
     */
    private static LayoutInflater inflater=null;
    private Context context;
    /**
     * Returned unchanged by getViewTypeCount. The list framework requires it to exceed every value
     * getItemViewType returns, and that method returns 0 or 1.
     */
    private int viewTypeCount;

    /**
     * Holds a header view's title so a recycled header needs no new findViewById; it is kept in
     * the view's tag.
     */
    private static class HeaderHolder
    {
        int position;
        TextView titleView;
    }

    /**
     * Holds a row view's title and icon, kept in the view's tag for reuse.
     */
    private static class RowHolder
    {
        TextView titleView;
        ImageView iconView;
        int position;
    }
    ListAdapter(
            Activity activity,
            ArrayList<HashMap<String, String>> navDrawerItems,
            Context appContext,
            int viewTypeCt
    ) {
        items = navDrawerItems;
        context = appContext;
        viewTypeCount = viewTypeCt;
        inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as a boxed Integer, not the map at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every map needs an "itemType" entry, because a missing key makes this call throw
        // NullPointerException. Only the exact value "header" gives type 0, and any other value
        // gives a row.
        if (items.get(position).get("itemType").equals("header")) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        HeaderHolder headerHolder = null;
        HashMap<String, String> item;
        item = items.get(position);

        int type = getItemViewType(position);
        // The list framework hands back only a view of the same type it was built for, so the
        // branch taken here matches the holder class read from the tag below.
        if (convertView == null) {
            if (type == 0) {
                headerHolder = new HeaderHolder();
                convertView = inflater.inflate(R.layout.header, null);
                headerHolder.position = position;
                holder = null;

                headerHolder.titleView = convertView.findViewById(R.id.nav_header_title);
                convertView.setTag(headerHolder);
            } else {
                holder = new RowHolder();
                convertView = inflater.inflate(R.layout.list_row, null);
                holder.titleView = convertView.findViewById(R.id.title);
                holder.iconView = convertView.findViewById(R.id.list_image);
                holder.position = position;

                convertView.setTag(holder);
            }
        } else {
            // A recycled view already carries the holder set when it was inflated, so only the
            // cast is needed.
            Object tag = convertView.getTag();
            if (type == 0) {
                holder = null;
                headerHolder = (HeaderHolder) tag;
            } else {
                holder = (RowHolder) tag;
            }
        }

        // Rows are filled from the map on every call, because a recycled view still shows the
        // previous item's data.
        if (type != 0) {
            //noinspection ConstantConditions
            holder.titleView.setText(item.get("title"));

            holder.titleView.setTextColor(Color.WHITE);
            // Turns the "image" value into a drawable resource name, so "icon-home.png" becomes
            // "iconhome". getIdentifier returns 0 when no drawable has that name, and then the
            // view keeps whatever image it already had.
            int id = context.getResources().getIdentifier(item.get("image").replace("-", "").replace(".png", ""), "drawable", context.getPackageName());
            if (id > 0) {
                holder.iconView.setImageResource(id);
            }
        } else {
            //noinspection ConstantConditions
            headerHolder.titleView.setText(R.string.empty_string);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }
}
