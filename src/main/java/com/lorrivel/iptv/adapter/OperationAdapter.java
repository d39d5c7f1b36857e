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

public class OperationAdapter extends ArrayAdapter<DrawableItem> {

    public OperationAdapter(Context context, List<DrawableItem> items) {
        super(context, R.layout.operation_list_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OperationViewHolder viewHolder;
        // A new row is inflated, its views are looked up once, and the holder is stored as the
        // tag. A recycled row has its holder read back. Either way the row is then filled from
        // the item at this position.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.operation_list_item, parent, false);
            viewHolder = new OperationViewHolder();


            viewHolder.icon = (ImageView) convertView.findViewById(R.id.ivIcon);
            viewHolder.title = (TextView) convertView.findViewById(R.id.tvTitle);
            viewHolder.description = (TextView) convertView.findViewById(R.id.tvDescription);


            convertView.setTag(viewHolder);

            TypefaceHelper.typeface(convertView);
        } else {
            viewHolder = (OperationViewHolder) convertView.getTag();
        }

        DrawableItem item = getItem(position);

        viewHolder.icon.setImageDrawable(item.icon);
        viewHolder.title.setText(item.title);
        viewHolder.description.setText(item.subtitle);
        // Even and odd positions get alternating backgrounds.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.alternate_item_even));

        } else {
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.alternate_item_odd));

        }


        // the items share the parent's height, the last one takes the remainder
        ViewGroup.LayoutParams lp = convertView.getLayoutParams();
        // Every row but the last gets an equal share of the parent's height, and the last row
        // takes what integer division leaves. With a height of 1000 and 3 items, the rows are 333,
        // 333 and 334. A parent with height 0 gives 0-height rows.
        int rowHeight = getCount() - 1 > position ? parent.getHeight() / getCount() : parent.getHeight() - ((parent.getHeight() / getCount()) * (getCount() - 1));
        lp.height = rowHeight;
        convertView.setLayoutParams(lp);
        // The height is reapplied on every bind because the parent's height or the item count may
        // have changed since the row was inflated.
        convertView.requestLayout();

        return convertView;
    }

    private static class OperationViewHolder {

        ImageView icon;
        TextView title;
        TextView description;

    }
}
