package com.lorrivel.iptv.ui.dialog;

import android.view.DragEvent;
import android.widget.ListView;

/**
 * Keeps scrolling a ListView while a drag stays outside it. The direction is set by where the drag
 * left.
 */
public class DragScroller implements Runnable
{
	ListView listView;
	float lastY=-1;
	volatile boolean stopped=true;
	boolean scrollUp=true;
	/**
	 * One scroll step, run on the UI thread that owns the list.
	 */
	final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			listView.smoothScrollByOffset(scrollUp ? -2 : 2);
		}
	};
	public DragScroller(ListView listView)
	{
		this.listView = listView;

	}

	public void onDrag(DragEvent event)
	{
		switch (event.getAction())
		{
			// Exit events carry no Y, so the last Y seen inside the list tells where the drag
			// left. Leaving through the lower half scrolls down; through the upper half scrolls up.
			case DragEvent.ACTION_DRAG_EXITED:
				if (lastY > listView.getHeight() / 2)
					scrollUp = false;
				else
					scrollUp = true;
				stopped = false;

				new Thread(this).start();
				break;
			case DragEvent.ACTION_DROP:
			case DragEvent.ACTION_DRAG_ENDED:
				stopped=true;
				lastY=-1;
				break;
			case DragEvent.ACTION_DRAG_STARTED:
			case DragEvent.ACTION_DRAG_ENTERED:
				stopped=true;
				lastY = event.getY();
				break;
			case DragEvent.ACTION_DRAG_LOCATION:
				lastY = event.getY();
				break;
		}
	}

	@Override
	public void run() {

		do {
			// Moves two positions per pass until a drop, drag end or re-entry sets stopped. The
			// step is handed to the UI thread, with at most one step waiting there.
			listView.removeCallbacks(scrollStep);
			listView.post(scrollStep);
			try {
				if (stopped)
					return;
			} catch (Exception ex) {
				stopped = true;
			}
		}while (true);
	}
}
