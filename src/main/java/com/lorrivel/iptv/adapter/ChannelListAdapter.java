/*
 * Shows a channel list that mixes header entries, which are channels whose name equals their URL,
 * with normal channel rows, and narrows it with three filters that share one state. channels holds
 * the full list and visibleChannels the current view; getCount, getItem and getView read the
 * visible one, and publishResults swaps in a new one and notifies the list. For normal rows
 * getView picks an icon source, fills the description from EPG data when subscribed, and wires the
 * favourite and drag handle views back to the ListView. While rows are bound it also tracks
 * scrolling to tell the ChannelFragment which header name to show.
 */
package com.lorrivel.iptv.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.helper.BitmapWorkerTask;
import com.lorrivel.iptv.helper.DrawableCache;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.ImdbManager;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.EpgProgram;
import com.lorrivel.iptv.playlist.ChannelFragment;
import com.lorrivel.iptv.purchase.PurchaseManager;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class ChannelListAdapter extends ArrayAdapter 
		implements Filterable {

	/**
	 * Each filter is created on first request and then reused; the constructor creates the search
	 * filter at once through getFilter.
	 */
	SearchFilter searchFilter = null;
	FavouriteFilter favouriteFilter = null;
	GroupFilter groupFilter = null;
	/**
	 * The full list as given; visibleChannels is either this same list object or a filtered list
	 * built from it.
	 */
	List<Channel> channels = null;
	List<Channel> visibleChannels = null;
	Drawable favouriteOffIcon = null;
	Drawable favouriteOnIcon = null;
	ChannelFragment headerListener;
	boolean dragEnabled = false;
	/**
	 * The position of the previous getView call, compared with the current one to tell scrolling
	 * down from scrolling up; it starts at -1 before any row is bound.
	 */
	int lastPosition = -1;
	/**
	 * Header names passed to headerListener, newest on top, so scrolling back up can pop the top
	 * and show the one beneath.
	 */
	Stack headerStack = new Stack();
	/**
	 * Read once in the constructor from the EPG subscription; while false, getView does no channel
	 * id mapping and no program lookup.
	 */
	boolean epgEnabled = false;
    Bitmap placeholderBitmap;
    Activity activity;

    public ChannelListAdapter(Activity activity, List<Channel> channels) {
		super(activity, R.layout.new_channel_list_item, channels);
		setChannels(channels);
		getFilter();
        this.activity = activity;

        favouriteOffIcon = DrawableCache.getInstance().get(R.drawable.header_button_29_favourite_off);
		favouriteOnIcon = DrawableCache.getInstance().get(R.drawable.header_button_29_favourite_on);
		epgEnabled =  PurchaseManager.getInstance(activity).isEpgSubscribed(activity);
        // Decoded once at 59 by 59, the same size every resource icon is loaded at, and set on
        // each row's icon before its real image arrives.
        placeholderBitmap = BitmapWorkerTask.decodeSampledBitmap(getContext().getResources(), R.drawable.pic_1_0_1_0_0_0_0_0_0_0, 59, 59);
    }

	public Filter getFavouriteFilter() {
		if (favouriteFilter == null) {
			favouriteFilter = new FavouriteFilter();
		}
		return favouriteFilter;
	}

	/**
	 * Removes the visible channel at the given position and the channel
	 * with the same primary key from the full list.
	 * 
	 * @param position position in the visible channels
	 */
	public void removeChannelAt(int position) {
		Channel channelToBeRemoved = visibleChannels.remove(position);
		int i=0;
		for (Channel ch : channels) {
			// Channels with a null key never match, so removing a keyless channel leaves the full
			// list unchanged.
			if (ch.primaryKey != null && channelToBeRemoved.primaryKey != null && ch.primaryKey.equals(channelToBeRemoved.primaryKey)) {
				channels.remove(i);
				// Only the first entry with that key is removed, and leaving the loop right after
				// the removal keeps the for-each iterator from running over a changed list.
				break;
			}
			i++;
		}
		notifyDataSetChanged();
	}

	public void setHeaderListener(ChannelFragment headerListener) {
		this.headerListener = headerListener;
	}

	public void setChannels(List<Channel> channels) {
		this.channels = channels;
		// Both fields point at one list, so the visible list is the full one until a filter
		// publishes its results again.
		this.visibleChannels = channels;

	}

	public boolean setDragEnabled(boolean dragState) {
		// Returns the new state, the value of the assignment.
		return this.dragEnabled = dragState;
	}

	public Filter getGroupFilter() {
		if (groupFilter == null) {
			groupFilter = new GroupFilter();
		}
		return groupFilter;
	}

	public Channel getChannel(int position) {
		// Positions past the end give null instead of throwing; a negative position still reaches
		// List.get, which throws.
		if (position >= this.visibleChannels.size()) {
			return null;
		}
		return this.visibleChannels.get(position);
	}

	@Override
	public int getCount() {
		return this.visibleChannels.size();
	}

	@Override
	public Filter getFilter() {
		if (searchFilter == null) {
			searchFilter = new SearchFilter();
		}
		return searchFilter;
	}

	@Override
	public Object getItem(int position) {
		return getChannel(position);
	}

	@Override
	public int getItemViewType(int position) {
        // the view type is a bit set of the channel's traits
        FlagSet flagSet = new FlagSet();
        Channel channel = getChannel(position);
        if (channel.isNameEqualToUrl()) {
            // Header rows carry bit 1, so a header view is only ever recycled for another header
            // and never for a normal row.
            flagSet.addFlags(1);
		}

        if (channel.parentalControl != null && channel.parentalControl == 1) {
            flagSet.addFlags(2);
        }

        if (channel.getHasEpg()) {
            flagSet.addFlags(4);
        }

        // Movie db channels and video files share bit 8, so both kinds get the same view type.
        if (channel.hasTheMovieDbId()) {
            flagSet.addFlags(8);
        }

        if (channel.isVideoFile()) {
            flagSet.addFlags(8);
        }

		// Bits combine by OR, so for example a video file that has EPG gives 4 | 8 = 12; the
		// largest value is 15.
		return flagSet.getBits();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ChannelViewHolder viewHolder;


		// Any exception below ends binding early, and the view is returned in whatever state it
		// had reached.
		try {
			final Channel channel = this.getChannel(position);
	        Date currentDate = new Date();
	        long currentTime = currentDate.getTime();
	        LayoutInflater inflater = LayoutInflater.from(getContext());
			// 0 means there is no resource to load; it is set only for rows whose icon comes from
			// a drawable resource id, or from the fallback in the catch.
			int imgRes = 0;
			if (convertView == null) {
				// Headers inflate a separate layout holding only a title, so their holder has no
				// icon, favourite, drag or parental views.
				if (!channel.isNameEqualToUrl()) {
					convertView = inflater
							.inflate(R.layout.new_channel_list_item, parent,
									false);
					viewHolder = new ChannelViewHolder();
					viewHolder.icon = (ImageView) convertView
							.findViewById(R.id.ivIcon);
					viewHolder.title = (TextView) convertView
							.findViewById(R.id.tvTitle);
					viewHolder.description = (TextView) convertView
							.findViewById(R.id.tvDescription);
					viewHolder.favouriteView = (ImageView) convertView
							.findViewById(R.id.myFav);
					viewHolder.dragView = (ImageView) convertView
							.findViewById(R.id.theDrag);
					viewHolder.parentalView = (ImageView) convertView
							.findViewById(R.id.parentalControlOn);

					viewHolder.favouriteView
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// toggle the icon and notify the list's
									// item click listener
									int adapterPosition = (Integer) v.getTag();
									Channel ch = getChannel(adapterPosition);
									ImageView favImgView = (ImageView) v;
									// The icon flips from the channel's current favourite value
									// before the list's click handler runs, and the id passed
									// along is that value before the toggle, 0 when it is unset.
									favImgView
											.setImageDrawable(ch.favourite != null && ch.favourite == 1 ? favouriteOffIcon
													: favouriteOnIcon);
									((ListView) parent).performItemClick(v,
											adapterPosition, ch.favourite != null ? ch.favourite : 0);
								}
							});

					/**
					 * a long press on the drag handle is forwarded to the list
					 */
					viewHolder.dragView
							.setOnLongClickListener(new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									return parent
											.showContextMenuForChild(v);
								}
							});
				} else {
					viewHolder = new ChannelViewHolder();
					convertView = inflater.inflate(
							R.layout.channel_list_item_header, parent, false);
					viewHolder.title = (TextView) convertView
							.findViewById(R.id.tvTitle);
				}

				convertView.setTag(viewHolder);
                TypefaceHelper.typeface(convertView);
			} else {
                // The stored holder matches the layout, because the view type keeps header and
                // channel views from being swapped.
                viewHolder = (ChannelViewHolder) convertView.getTag();
            }

			if (!channel.isNameEqualToUrl()) {
				if (position % 2 == 0) {

                    convertView.setBackgroundColor(getContext().getResources()
                            .getColor(R.color.alternate_item_even));

                } else {
                    convertView.setBackgroundColor(getContext().getResources()
                            .getColor(R.color.alternate_item_odd));
                }
				// Cleared first, so a recycled row does not keep the previous channel's text when
				// no branch below sets any.
				viewHolder.description.setText("");
				try {
					// The icon source is chosen in order: a movie db id uses the poster path or
					// else the placeholder drawable, a video file goes through the IMDb lookup
					// that fills both icon and description, and any other channel reads its icon
					// field as a drawable resource id, where "-1" means the placeholder.
					if (channel.hasTheMovieDbId()) {

						viewHolder.icon.setImageBitmap(placeholderBitmap);
						if (channel.posterPath != null && channel.posterPath.length() > 0) {
							ImdbManager.loadPoster(getContext(), channel.posterPath, viewHolder.icon, R.drawable.pic_1_0_1_0_0_0_0_0_0_0);
						} else {
							imgRes = R.drawable.pic_1_0_1_0_0_0_0_0_0_0;
						}
						if (channel.genresDescription != null && channel.genresDescription.length() > 0) {
							viewHolder.description.setText(channel.genresDescription);
						}

					} else if (channel.isVideoFile()) {
						viewHolder.icon.setImageBitmap(placeholderBitmap);
						ImdbManager.getInstance().loadImdbInfo(getContext(), channel, R.drawable.pic_1_0_1_0_0_0_0_0_0_0,
								viewHolder.icon, viewHolder.description);
					} else {
						// A non-numeric icon makes parseInt throw, and the catch then falls back
						// to the placeholder drawable.
						imgRes = channel.icon.equals("-1") ? R.drawable.pic_1_0_1_0_0_0_0_0_0_0 : Integer
								.parseInt(channel.icon);
						// When a mapped id is found, the channel is marked as having EPG and its
						// channelId is overwritten with the mapped id, so program lookups use that
						// id and later getItemViewType calls add bit 4.
						if (epgEnabled && (channel.name != null || channel.channelId != null)) {
							String chName = channel.name != null ? channel.name : channel.channelId;
							String epgChannelId = EpgManager.getMappedChannelId(chName);
							if (epgChannelId != null) {
								channel.setHasEpg(true);
								channel.channelId = epgChannelId;
							}
						}
					}
				} catch (Exception ex) {
					imgRes = R.drawable.pic_1_0_1_0_0_0_0_0_0_0;
				}

				// Only resource-backed icons reach the bitmap task; poster and video lookups load
				// their own images and leave imgRes at 0.
				if (imgRes > 0) {
					BitmapWorkerTask.loadBitmap(getContext().getResources(), imgRes, viewHolder.icon, placeholderBitmap, 59, 59);
				}
				viewHolder.title.setText(channel.name);
				if (channel.channelId != null && channel.channelId.length() > 0) {

					// The program is looked up for the time taken at the start of this call, and
					// only when EPG is subscribed and the channel has been marked as having EPG.
					EpgProgram epgProgram = epgEnabled && channel.getHasEpg() ? EpgManager.findProgram(this.activity, channel.channelId, currentTime): null;
					if (epgProgram != null) {
						Date startProgram = new Date();
						startProgram.setTime(epgProgram.start);
						Date now = new Date();
						// Whole minutes since the program began, rounded down: a start 90 seconds
						// ago gives 90000 / 60000 = 1, shown as "1 min".
						long minutes = (now.getTime() - startProgram.getTime()) / 60000;
						SpannableString startedFrom = TypefaceHelper.typeface(Utility.getString(R.string.STARTED_FROM));
						Spannable minutesText = TypefaceHelper.typeface(String.valueOf(minutes) + " min");
						minutesText.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.appcolor_orange)), 0,
								minutesText.length(),
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						Spannable programTitle = TypefaceHelper.typeface(epgProgram.title);
						programTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
								programTitle.length(),
								Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						// Reads as the STARTED_FROM text, then the minutes in orange, then the
						// program title in white, separated by spaces.
						viewHolder.description.setText(TextUtils.concat(startedFrom, " ", minutesText, " ", programTitle));
						viewHolder.description.setTag("EPG");
					} else {
						// With no current program, the description shows the channel id, unless a
						// lookup for this channel's name is still pending.
						if (!EpgManager.isPending(channel.name)) {
							viewHolder.description.setText(channel.channelId);
						} else {
							viewHolder.description.setText("Epg Searching...");

						}
					}
				} else {
					// Without a channel id, the searching text appears only if EpgManager reports
					// the channelId value as pending; otherwise the description stays empty.
					if (EpgManager.isPending(channel.channelId)) {
						viewHolder.description.setText("Epg Searching...");

					}
				}
				viewHolder.favouriteView
						.setImageDrawable(channel.favourite != null && channel.favourite == 1 ? favouriteOnIcon
								: favouriteOffIcon);
				viewHolder.favouriteView.setColorFilter(this.getContext().getResources().getColor(R.color.appcolor_blue));
				// Stores the row position on the favourite view, and below on the drag view, so
				// their listeners resolve the right channel even after the row is recycled.
				viewHolder.favouriteView.setTag(position);

				if (dragEnabled) {
					viewHolder.dragView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.dragView.setVisibility(View.GONE);
				}
				viewHolder.dragView.setTag(position);
				if (channel.parentalControl != null && channel.parentalControl == 1) {
					viewHolder.parentalView.setVisibility(View.VISIBLE);
					viewHolder.parentalView.setTag("PARENTAL_CONTROL");
				} else {
					viewHolder.parentalView.setVisibility(View.GONE);
				}
				viewHolder.description.setSelected(true);
			} else {
				viewHolder.title.setText(channel.name);

			}
			// When the first visible row is past 0, the row just above it is checked; if that row
			// is a header, scrolling down (position above lastPosition, say 11 after 10) pushes
			// its name and shows it, and scrolling up pops the top and shows the one beneath.
			ListView mListView = (ListView) parent;

			int firstVisiblePosition = mListView.getFirstVisiblePosition();
			if (firstVisiblePosition > 0) {
				Channel listHeader = getChannel(firstVisiblePosition - 1);
				if (listHeader != null && listHeader.isNameEqualToUrl()) {
					if (position > lastPosition) {
						headerListener.setHeaderText(listHeader.name);
						headerStack.push(listHeader.name);
					} else {
						try {
							// Popping or peeking an empty stack throws, and the empty catch then
							// leaves the shown header unchanged.
							headerStack.pop();
							String h = (String) headerStack.peek();
							headerListener.setHeaderText(h);
						} catch (Exception ex) {
						}
					}
				}
			} else {
				// At the top of the list, only the call for the first visible row resets the stack
				// to hold that row's name alone.
				if (position == firstVisiblePosition) {
					Channel listHeader = getChannel(firstVisiblePosition);
					headerStack.clear();
					headerStack.push(listHeader.name);
					headerListener.setHeaderText(listHeader.name);
				}
			}
			lastPosition = position;
			// Visibility is set on every call, because a hidden view can be recycled for another
			// position; row 0 is hidden, and at the top its name reaches headerListener through
			// the block above.
			if (position == 0) {
				convertView.setVisibility(View.GONE);
			} else {
				convertView.setVisibility(View.VISIBLE);
			}
			return convertView;
		} catch (Exception ex) {
		}

		return convertView;

	}

	private static class ChannelViewHolder {

		ImageView favouriteView;
		ImageView dragView;
		ImageView icon;
		ImageView parentalView;
		TextView title;
		TextView description;

	}

	private static class FilterState {
		/**
		 * The adapter's three filters share one state. A search, a group and favourites-only
		 * narrow the list together.
		 */
		public String searchText = "";
		public String groupText = "";
		public boolean favouritesOnly = false;
	}

	/**
	 * One instance shared by all filters: each filter's performFiltering sets only its own field
	 * and then filters against all three.
	 */
	final FilterState filterState = new FilterState();

	private abstract class ChannelFilter extends Filter {
		FilterState currentState = filterState;

		/**
		 * With nothing set, the full list itself is returned rather than a copy. Otherwise each
		 * header is held back and added only before the first channel kept after it, so a header
		 * with no surviving channels disappears; for example [H1, a, b, H2, c] with a search
		 * matching only c gives [H2, c].
		 */
		protected List<Channel> filterChannels() {
			if (currentState.searchText.length() == 0
					&& currentState.groupText.length() == 0
					&& !currentState.favouritesOnly) {
				return channels;
			}
			List<Channel> selectedChannels = new ArrayList<Channel>();
			Channel headerChannel = null;
			for (Channel currentChannel : channels) {
				if (currentChannel.isNameEqualToUrl()) {
					headerChannel = currentChannel;
					continue;
				}
				// A channel with no bouquet passes the group check, so it shows under any group;
				// otherwise the bouquet must equal the group text exactly, case included.
				if (currentState.groupText.length() > 0 && currentChannel.bouquet != null && !currentChannel.bouquet.equals(currentState.groupText)) {
					continue;
				}
				if (currentState.favouritesOnly
						&& (currentChannel.favourite == null || currentChannel.favourite != 1)) {
					continue;
				}
				// Both sides are upper case, so matching ignores case.
				// A channel without a name matches no search.
				if (currentState.searchText.length() > 0 && (currentChannel.name == null || !currentChannel.name.toUpperCase().contains(currentState.searchText))) {
					continue;
				}
				if (headerChannel != null) {
					selectedChannels.add(headerChannel);
					headerChannel = null;
				}
				selectedChannels.add(currentChannel);

			}
			return selectedChannels;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			Log.d("publishResults", "notifyDataSetChanged");
			Log.d("publishResults", String.valueOf(results.count));
			// The list from the last finished filter run becomes the visible one, and the
			// notification makes the ListView call getCount and getView again.
			visibleChannels = (List<Channel>) results.values;
			notifyDataSetChanged();
		}
	}

	private class FavouriteFilter extends ChannelFilter {
		@Override
		protected Filter.FilterResults performFiltering(CharSequence constraint) {

			// Favourites-only is turned on only when the constraint equals "1"; null, empty or any
			// other value turns it off.
			boolean favouritesFilter = constraint != null
					&& constraint.length() != 0
					&& constraint.equals("1");

			currentState.favouritesOnly = favouritesFilter;
			List<Channel> selectedChannels = filterChannels();
			FilterResults results = new FilterResults();
			results.values = selectedChannels;
			results.count = selectedChannels.size();
			return results;
		}
	}

	private class GroupFilter extends ChannelFilter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The group text is stored as given, and null or empty clears the group condition.
			currentState.groupText = constraint != null
					&& constraint.length() != 0 ? constraint.toString() : "";
			List<Channel> selectedChannels = filterChannels();
			FilterResults results = new FilterResults();
			results.values = selectedChannels;
			results.count = selectedChannels.size();
			return results;
		}
	}

	private class SearchFilter extends ChannelFilter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// A null or empty constraint clears the search condition.
			currentState.searchText = constraint != null
					&& constraint.length() != 0 ? constraint.toString().toUpperCase()
					: "";
			List<Channel> selectedChannels = filterChannels();
			FilterResults results = new FilterResults();
			results.values = selectedChannels;
			results.count = selectedChannels.size();
			return results;
		}
	}

	@Override
	public int getViewTypeCount() {
		// 32 types covers every value getItemViewType can return, since its bits 1, 2, 4 and 8
		// give at most 15.
		return 32;
	}
}
