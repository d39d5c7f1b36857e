/*
 * Shows the saved playlists in a swipeable, searchable list and lets the user open, refresh, edit,
 * delete, add and reorder them. onCreate builds the adapter; onCreateView wires the add button,
 * the search box and its clear button, then setupList loads playlists from the repository and
 * installs the swipe menu, the click handlers and the drag listener. The playlists field is the
 * full list that reordering works on, while the adapter's filter decides which rows are shown, so
 * row positions are mapped through the adapter before indexing the field. The options menu item
 * toggles editMode, which gates dragging, and on television devices the selected row's icon is
 * enlarged.
 */
package com.lorrivel.iptv.playlist;

import android.content.ClipData;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lorrivel.iptv.R;
import com.lorrivel.iptv.adapter.PlaylistAdapter;
import com.lorrivel.iptv.helper.AnalyticsTracker;
import com.lorrivel.iptv.helper.DragShadow;
import com.lorrivel.iptv.helper.DrawableCache;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.PlaylistRepository;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.jobs.AwsEpgLoaderJob;
import com.lorrivel.iptv.g.LoadListener;
import com.lorrivel.iptv.g.PlaylistLoader;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.ui.dialog.DragScroller;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;
import com.norbsoft.typefacehelper.TypefaceHelper;

import java.util.ArrayList;
import java.util.Locale;

public class PlayListFragment extends Fragment {
	
    /**
     * The icon enlarged on a television device, shrunk back when another row is selected or the
     * selection is lost.
     */
    ImageView selectedIcon;
    /**
     * Full repository list: replaced in setupList and after a successful refresh, and reordered in
     * place by drag and drop.
     */
    private ArrayList<ZPlayList> playlists = new ArrayList<ZPlayList>();
	EditText searchEdit = null;
	Button clearButton = null;
	PlaylistAdapter adapter = null;
	SwipeMenuListView listView = null;
	/**
	 * The dragged row's tag, stored by the long click that starts a drag and used by the drop
	 * handler as an adapter position.
	 */
	int dragPosition = -1;
	/**
	 * Toggled by the options menu item; long clicks start a drag only while this is true.
	 */
	boolean editMode = false;
	
	private ArrayList<ZPlayList> loadPlaylists() {
		return PlaylistRepository.getPlaylists(getActivity());
	}

	/**
	 * Needs the adapter made in onCreate, which runs before onCreateView calls this.
	 */
	private void setupList(View rootView) {
		listView = (SwipeMenuListView)rootView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
		// Replaces the list handed to the adapter in onCreate; the drop handler indexes into this
		// field.
		playlists = loadPlaylists();
		adapter.setPlaylists(playlists);
		adapter.notifyDataSetChanged();
		setupSwipeMenu(listView);
		setupDragDrop(listView);
			
	}
		
	/**
	 * Every row's swipe menu has three items in the order refresh, edit, delete; the click
	 * listener's index follows that order.
	 */
	private void setupSwipeMenu(SwipeMenuListView listView) {
        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // create "refresh" item
                SwipeMenuItem refreshItem = Utility.createMenuItemResBg(getActivity(), R.color.appcolor_blue, 80, getResources().getString(R.string.REFRESH), 9, Color.WHITE, DrawableCache.getInstance().get(R.drawable.tableview_slide_29_refresh), Color.WHITE);
                menu.addMenuItem(refreshItem);
                
                // create "edit" item
                SwipeMenuItem editItem = Utility.createMenuItemDrawableBg(getActivity(), new ColorDrawable(Color.argb(255, 88, 84, 83)), 80, getResources().getString(R.string.EDIT), 9, Color.WHITE, DrawableCache.getInstance().get(R.drawable.tableview_slide_29_edit), Color.WHITE);
                menu.addMenuItem(editItem);
                
                // create "delete" item
                SwipeMenuItem deleteItem = Utility.createMenuItemDrawableBg(getActivity(), new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)), 80, getResources().getString(R.string.DELETE), 9, Color.WHITE, DrawableCache.getInstance().get(R.drawable.tableview_slide_29_delete), Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        listView.setMenuCreator(creator);
        
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                try {
                	// Hide keyboard
                	Utility.hideKeyboard(getActivity());

                	// get playList
                    ZPlayList playlist = adapter.getItem(position);
                    // Only branches that open another screen set these; the shared replaceFragment
                    // call after the switch uses them.
                    FragmentManager fm = null;
                    Fragment nextFragment = null;
                        
                    switch (index) {
                        case 0:  // REFRESH
                        	// A new dialog for each refresh, closed by whichever listener callback
                        	// runs.
                        	LoadingProgressDialog dialog = new LoadingProgressDialog(getActivity());
                        	LoadListener onFinishListener = new LoadListener() {
								
								@Override
								public void onSuccess() {
									// On success the search is cleared and the full list reloaded
									// and handed to the adapter, so the refreshed data shows
									// unfiltered.
									dialog.dismiss();
									searchEdit.setText("");
									playlists = loadPlaylists();
									adapter.setPlaylists(playlists);
									adapter.notifyDataSetChanged();
								}
								
								@Override
								public void onError(String message) {
									dialog.dismiss();
									Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
								}
							};
							PlaylistLoader loader = null;
							
                        	// The type is stored as a PLAYLIST_TYPE ordinal; a pasted playlist is
                        	// not reloaded here but opens the paste screen through the break to
                        	// replaceFragment.
                        	if (playlist.type == ZPlayList.PLAYLIST_TYPE.AUTO.ordinal()) {
                        		loader = new PlaylistLoader(getActivity(), dialog, playlist, ZPlayList.PLAYLIST_TYPE.AUTO);
                        	} else if (playlist.type == ZPlayList.PLAYLIST_TYPE.COPYPASTE.ordinal()) {
                        		fm = getFragmentManager();
                                nextFragment = PasteLoadFragment.newInstance(playlist);
                                break;
                        	} else if (playlist.type == ZPlayList.PLAYLIST_TYPE.XSTREAM.ordinal()) {
                        		loader = new PlaylistLoader(getActivity(), dialog, playlist, ZPlayList.PLAYLIST_TYPE.XSTREAM);
                        	} else if (playlist.type == ZPlayList.PLAYLIST_TYPE.MANUAL.ordinal()) {
                        		loader = new PlaylistLoader(getActivity(), dialog, playlist, ZPlayList.PLAYLIST_TYPE.MANUAL);
                        	} else {
                        		// An unknown type leaves everything unchanged.
                        		return false;
                        	}
                        	// Loading is asynchronous; the list is refreshed only from onSuccess.
                        	loader.start(onFinishListener);
                        	return false;
                        case 1:  // EDIT
                        	// Each type opens its own form, prefilled through that form's
                        	// newInstance.
                        	if (playlist.type == ZPlayList.PLAYLIST_TYPE.AUTO.ordinal()) {
	                        	fm = getFragmentManager();
	                            nextFragment = AutoLoadFragment.newInstance(playlist);
                        	} else if (playlist.type == ZPlayList.PLAYLIST_TYPE.COPYPASTE.ordinal()) {
	                        	fm = getFragmentManager();
	                            nextFragment = PasteLoadFragment.newInstance(playlist);	
                        	} else if (playlist.type == ZPlayList.PLAYLIST_TYPE.XSTREAM.ordinal()) {
	                        	fm = getFragmentManager();
	                            nextFragment = XstreamLoadFragment.newInstance(playlist);	
                        	} else if (playlist.type == ZPlayList.PLAYLIST_TYPE.MANUAL.ordinal()) {
	                        	fm = getFragmentManager();
	                            nextFragment = ManualPlaylistFragment.newInstance(playlist);	
	                        } else {
	                        	return false;
	                        }
                        	break;
                       
                        case 2:  // DELETE
                        	// Removes the playlist from storage by primary key, then its row from
                        	// the adapter by row position.
                        	PlaylistRepository.deletePlaylist(getActivity(), playlist.primaryKey);
                            adapter.removeItem(position);
                        	return false; // no necessita il cambio fragment
                        default:
                        	return false;
                    }
                    // Reached only from the pasted-playlist refresh and from edit; every other
                    // path returns earlier.
                    Utility.replaceFragment(fm, nextFragment, true, true);       
                } catch (Exception e) {
                    Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
                } 
                return false;
            }
        });

        // set SwipeListener
        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });

        // other setting
        listView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
            }

            @Override
            public void onMenuClose(int position) {
            }
        });

        // item long click starts dragging a row while in edit mode
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	// Outside edit mode a long click starts nothing.
            	if (!editMode) {
            		return false;
            	}
                // Only a view with id theDrag starts a drag, and its Integer tag gives the dragged
                // position.
                if (view.getId() == R.id.theDrag) {
                	Integer pos = (Integer)view.getTag();
                	dragPosition = pos.intValue();
                    ClipData data = ClipData.newPlainText("", "");
                    // getChildAt takes an index among the attached rows, so the position is
                    // shifted by the first visible one; position 7 with row 5 at the top gives
                    // child 2.
                    View target = parent.getChildAt(position - parent.getFirstVisiblePosition());
                    DragShadow shadow = new DragShadow(target, view.getWidth(), view.getHeight());
                    // The row serves as the drag shadow's source and as local state; the drop
                    // handler reads neither.
                    view.startDrag(data, shadow, target, 0);
                }
                return false;
            }
        });
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("PlayListFragment", "onItemClick");
				try {
                	// Hide keyboard
                	Utility.hideKeyboard(getActivity());
                	
                	// get playList
                    ZPlayList playlist = adapter.getItem(position);
                    
					// Requests an EpgManager refresh for this playlist before its channel screen
					// opens, with the arguments passed as given.
					EpgManager.refreshPlaylistEpgNow(getContext(), playlist, AwsEpgLoaderJob.AwsEpgLoaderRetryConfig.longDelayMs, -1, false);
                	
                    ChannelFragment nextFragment = new ChannelFragment();
                    Bundle args = new Bundle();
                    // ChannelFragment receives the playlist under "CHANNEL_INFO".
                    args.putParcelable("CHANNEL_INFO", playlist);
                    nextFragment.setArguments(args);

					Utility.replaceFragment(getFragmentManager(), nextFragment, true, true);
                } catch (Exception e) {
                    Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
                } 
			}
		});   
    }

	/**
	 * toIndex applies to the list after removal. For example, moving 0 to 2 in [A,B,C,D] gives
	 * [B,C,D], then [B,C,A,D]. Both indices must be in range.
	 */
	private void movePlaylist(ArrayList<ZPlayList> playlists, int fromIndex, int toIndex) {
		ZPlayList playlist = playlists.remove(fromIndex);
		playlists.add(toIndex, playlist);
	}


	private void setupDragDrop(SwipeMenuListView listView) {
		// A local class so it can reach the listView parameter as well as the fragment's fields.
		class DragListener implements View.OnDragListener {

			DragScroller dragScroller = null;

			DragListener(DragScroller dragScroller) {
				super();
				this.dragScroller = dragScroller;
			}

	        @Override
	        public boolean onDrag(View v, DragEvent event) {
		
	            // Every drag event goes to the scroller first, whatever its action.
	            dragScroller.onDrag(event);			

	            switch (event.getAction()) {
	                case DragEvent.ACTION_DRAG_STARTED:
	                    break;
	                case DragEvent.ACTION_DRAG_EXITED:
	                    break;
	                case DragEvent.ACTION_DROP:
						// Maps the drop point on the list to an adapter position among the shown
						// rows.
						int dropPosition = listView.pointToPosition((int)event.getX(), ((int)event.getY()));
						// a drop outside the rows has no target position
						if (dropPosition != AdapterView.INVALID_POSITION) {
							// The positions count the rows shown, which a search narrows, so both
							// playlists are looked up in the full list. The list is reordered, each
							// playlist's new position is stored as its display order, the search
							// runs again and the adapter is told to redraw.
							movePlaylist(playlists, playlists.indexOf(adapter.getItem(dragPosition)), playlists.indexOf(adapter.getItem(dropPosition)));
							// The new order is stored straight after each move, not when edit mode
							// ends.
							PlaylistRepository.savePlaylistOrder(getActivity(), playlists);
							// Reapplying the current lowercased search refreshes the shown rows
							// from the reordered full list.
							adapter.getFilter().filter(searchEdit.getText().toString().toLowerCase(Locale.getDefault()));
							adapter.notifyDataSetChanged();
						}
	                    break;
	            }				
	            // Returning true for every event, ACTION_DRAG_STARTED included, keeps the list
	            // receiving the rest of the drag.
	            return true;
	        }
	    }
		DragScroller dragScroller = new DragScroller(listView);
		listView.setOnDragListener(new DragListener(dragScroller));      
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// The adapter starts with the initial empty list; setupList later gives it the
		// repository's list.
		adapter = new PlaylistAdapter(getActivity(), playlists);    	   
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
        // Item id 0 is what onOptionsItemSelected matches to toggle edit mode; it starts with the
        // off icon.
        MenuItem item = menu.add(0, 0, Menu.NONE, "Favorite");
        item.setIcon(DrawableCache.getInstance().get(R.drawable.navigationcontroller_buttonitem_filter_off));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist_list, container, false);
        
		rootView.findViewById(R.id.playlist_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
                	// Hide keyboard
                	Utility.hideKeyboard(getActivity());
					// Opens the add screen only when the repository allows another playlist.
					if (PlaylistRepository.canAddPlaylist(getActivity(), getFragmentManager())) {
						Utility.replaceFragmentByClass(getFragmentManager(), OperationListFragment.class, false, true);
					}
				} catch (Exception e) {
					Utility.showLongToastRes(getActivity(), R.string.SOMETHING_WENT_WRONG);
				} 
			}
		});

		searchEdit = (EditText)rootView.findViewById(R.id.search_my_playlist);
		// Every edit shows the clear button before the change and filters the adapter with the
		// lowercased text after it.
		searchEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Shown on every change, even one that empties the box.
				clearButton.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String text = searchEdit.getText().toString().toLowerCase(Locale.getDefault());
				adapter.getFilter().filter(text);
			}
		});

		// Clean button
		clearButton = (Button)rootView.findViewById(R.id.searchAnnulla);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.hideKeyboard(getActivity());
				// Emptying the box runs the watcher, which shows this button again, so it is
				// hidden only after the text is cleared.
				searchEdit.setText("");
  				clearButton.setVisibility(View.GONE);
				searchEdit.clearFocus();
				Utility.hideKeyboardForView(getActivity(), rootView);
			}
		});
		
		// Options menu
		setHasOptionsMenu(true);
		   
		// List
		setupList(rootView);

    	TypefaceHelper.typeface(rootView);
	    AnalyticsTracker.trackScreenView(this.getActivity(), "Playlist");
        return rootView;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		// edit mode
		case 0:
			// Flips editMode and swaps the icon to match the new state.
			if (!editMode) {
				item.setIcon(DrawableCache.getInstance().get(R.drawable.navigationcontroller_buttonitem_filter_on));
				editMode = true;
			} else {
				item.setIcon(DrawableCache.getInstance().get(R.drawable.navigationcontroller_buttonitem_filter_off));
				editMode = false;
			}
			// Tells the adapter whether rows are draggable and redraws them.
			adapter.setDraggable(editMode);
			adapter.notifyDataSetChanged();
			return true;
		}
		return super.onOptionsItemSelected(item);
	} 

    @Override
    public void onResume() {
        super.onResume();
        // Requires the host activity to be an AppCompatActivity.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.app_title));
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		  
		// Runs only on television devices, after onCreateView has set listView.
		if(Utility.isTelevision(getContext())){
			Utility.showLongToast(getActivity(), "ANDROID TV");

			listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if(selectedIcon != null){
						// Each selection shrinks the previous icon by 20 and grows the new one by
						// 20 in both dimensions, so only one icon is enlarged; a 100 icon becomes
						// 120, then 100 again.
						selectedIcon.getLayoutParams().height = selectedIcon.getLayoutParams().height - 20 ;
						selectedIcon.getLayoutParams().width = selectedIcon.getLayoutParams().width - 20 ;
						selectedIcon.requestLayout();
					}
					ImageView iv = (ImageView) view.findViewById(R.id.ivIcon);
					iv.getLayoutParams().height = iv.getLayoutParams().height + 20 ;
					iv.getLayoutParams().width = iv.getLayoutParams().width + 20 ;
					iv.requestLayout();
					selectedIcon = iv;

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

					// Losing the selection undoes the enlargement and forgets the icon, so the
					// next selection shrinks nothing.
					if(selectedIcon != null){
						selectedIcon.getLayoutParams().height = selectedIcon.getLayoutParams().height - 20 ;
						selectedIcon.getLayoutParams().width = selectedIcon.getLayoutParams().width - 20 ;
						selectedIcon.requestLayout();
						selectedIcon = null;
					}
				}
			});
		}
	}
  
}
