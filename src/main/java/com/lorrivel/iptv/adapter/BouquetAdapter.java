/*
 * Lists Bouquet rows, each showing the bouquet's name and its channel count. A new row is
 * inflated, its two text views are found once and cached in a holder on the view's tag, and a
 * recycled row reads that holder back. Every row is then refilled from the item at its position,
 * so reuse never leaves stale text.
 */
package com.lorrivel.iptv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrivel.iptv.R;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.util.List;

public class BouquetAdapter extends ArrayAdapter<Bouquet> {

    public BouquetAdapter(Context context, List<Bouquet> bouquets) {
        super(context, R.layout.bouquet_list_item, bouquets);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Bouquet item = getItem(position);

        BouquetViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.bouquet_list_item, parent, false);
            viewHolder = new BouquetViewHolder();
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
            viewHolder.countView = (TextView) convertView.findViewById(R.id.num);

            convertView.setTag(viewHolder);
            // The typeface pass runs only on freshly inflated rows, since a recycled row already
            // had it applied.
            TypefaceHelper.typeface(convertView);
        } else {
            viewHolder = (BouquetViewHolder) convertView.getTag();
        }


        viewHolder.nameView.setText(item.name);
        // The word after the count is singular only for exactly 1, so a count of 1 reads "1 " plus
        // the CHANNEL string, while 0 or 5 use the CHANNELS string; both come from string
        // resources.
        viewHolder.countView.setText(String.valueOf(item.channelCount) + " " + (item.channelCount == 1 ? getContext().getString(R.string.CHANNEL) : getContext().getString(R.string.CHANNELS)));
        return convertView;
    }

    private static class BouquetViewHolder {

        TextView nameView;
        TextView countView;
    }
}
