/*
 * Feeds an AdapterView with playlist rows. playlists is the full list and visiblePlaylists the
 * current view of it. The filter builds a new visible list and publishes it, while removeItem
 * deletes from both lists. getView recycles rows through a view holder, shows the drag handle only
 * while draggable, and alternates row colors by position.
 */
package com.lorrivel.iptv.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.model.ZPlayList;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.util.ArrayList;

/**
 * Rows of saved playlists: icon, name and, while draggable, a drag handle. The name filter narrows
 * playlists into visiblePlaylists, which backs every position-based method.
 */
public class PlaylistAdapter extends BaseAdapter implements Filterable {

    Activity activity;
    ArrayList<ZPlayList> playlists;
    ArrayList<ZPlayList> visiblePlaylists;
    /**
     * Created lazily by getFilter and reused, so every filter call goes through one instance.
     */
    NameFilter nameFilter = null;
    /**
     * Read only in getView; setDraggable does not call notifyDataSetChanged, so a change shows
     * when rows are next bound.
     */
    boolean draggable = false;

    public PlaylistAdapter(Activity activity, ArrayList<ZPlayList> playlists) {
        this.activity = activity;
        setPlaylists(playlists);
    }

    /**
     * Until a filter publishes, the full list and the visible list are the same instance.
     */
    public void setPlaylists(ArrayList<ZPlayList> playlists) {
        this.playlists = playlists;
        this.visiblePlaylists = playlists;
    }

    public void removeItem(int position) {
        // The position is a visible one, so the item is taken from the visible list first and then
        // removed from the full list as an object, which keeps both lists in step while a filter
        // is active.
        ZPlayList playlist = visiblePlaylists.remove(position);
        playlists.remove(playlist);
        notifyDataSetChanged();
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    @Override
    public int getCount() {
        return visiblePlaylists.size();
    }

    @Override
    public ZPlayList getItem(int position) {
        return visiblePlaylists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are visible positions, so they shift whenever filtering or a removal moves rows.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        PlaylistViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.playlist_list_item, parent, false);
            viewHolder = new PlaylistViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.tvTitle);
            viewHolder.dragView = (ImageView) convertView.findViewById(R.id.theDrag);
            // A long press on the handle goes to the list's long click listener with the handle
            // itself as the view, so the listener can tell it from a press on the row.
            viewHolder.dragView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    // The tag is reset on every bind, so a recycled row reports the position it
                    // shows now, not the one it was inflated for.
                    int pos = (Integer) v.getTag();
                    return list.getOnItemLongClickListener() != null
                            && list.getOnItemLongClickListener().onItemLongClick(list, v, pos, getItemId(pos));
                }
            });
            convertView.setTag(viewHolder);
            TypefaceHelper.typeface(convertView);
        } else {
            viewHolder = (PlaylistViewHolder) convertView.getTag();
        }

        viewHolder.name.setText(getItem(position).name);
        viewHolder.dragView.setTag(position);
        viewHolder.dragView.setVisibility(draggable ? View.VISIBLE : View.GONE);
        // Colors follow the visible position, so stripes still alternate after filtering; for
        // example positions 0 and 2 use the even color and 1 and 3 the odd one.
        convertView.setBackgroundColor(activity.getResources().getColor(position % 2 == 0 ? R.color.alternate_item_even : R.color.alternate_item_odd));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (nameFilter == null) {
            nameFilter = new NameFilter();
        }
        return nameFilter;
    }

    private static class PlaylistViewHolder {
        TextView name;
        ImageView dragView;
    }

    /**
     * Keeps the playlists whose lower-cased name contains the (already lower-cased) text; with no
     * text, the full list itself.
     */
    private class NameFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // With a null or empty constraint the full list instance itself is published, which
            // brings back the sharing that setPlaylists sets up.
            ArrayList<ZPlayList> selected = playlists;
            if (constraint != null && constraint.length() > 0) {
                selected = new ArrayList<>();
                for (ZPlayList playlist : playlists) {
                    // Playlists with a null name never match; for example the text "news" keeps
                    // "World News", because its lower-cased name "world news" contains it.
                    if (playlist.name != null && playlist.name.toLowerCase().contains(constraint)) {
                        selected.add(playlist);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = selected;
            results.count = selected.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list built in performFiltering replaces the visible one, and
            // notifyDataSetChanged makes the view re-read counts and rows.
            visiblePlaylists = (ArrayList<ZPlayList>) results.values;
            notifyDataSetChanged();
        }
    }
}
