/*
 * Shows AppPurchaseItem rows in a list, each with an icon, a title and a description on a
 * background that alternates by position. When the list offers no view to reuse, the row layout is
 * inflated, its three child views are looked up once and kept in a holder stored as the view's
 * tag. A recycled view gets its holder back from that tag.
 */
package com.lorrivel.iptv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrivel.iptv.R;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.util.List;

public class AppPurchaseAdapter extends ArrayAdapter<AppPurchaseItem> {

    public AppPurchaseAdapter(Context context, List<AppPurchaseItem> items) {
        super(context, R.layout.apppurchase_list_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PurchaseViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.apppurchase_list_item, parent, false);
            // The holder spares later calls the findViewById lookups, because the tag set below
            // carries it with the view when the ListView recycles it.
            viewHolder = new PurchaseViewHolder();


            viewHolder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tvTitle);
            viewHolder.description = (TextView) convertView.findViewById(R.id.tvDescription);


            convertView.setTag(viewHolder);

            AppPurchaseItem item = getItem(position);

            viewHolder.icon.setImageDrawable(item.icon);
            viewHolder.title.setText(item.title);
            viewHolder.description.setText(item.description);
            // Even positions take the even color and odd ones the odd color, so row 0 uses
            // alternate_item_even and row 1 uses alternate_item_odd.
            if (position % 2 == 0) {
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.alternate_item_even));

            } else {
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.alternate_item_odd));

            }
            // Runs the typeface helper over the new row's view tree once, at inflation; a recycled
            // row keeps what was applied here.
            TypefaceHelper.typeface(convertView);
        } else {
            viewHolder = (PurchaseViewHolder) convertView.getTag();
        }

        return convertView;
    }

    private static class PurchaseViewHolder {

        ImageView icon;
        TextView title;
        TextView description;

    }
}
