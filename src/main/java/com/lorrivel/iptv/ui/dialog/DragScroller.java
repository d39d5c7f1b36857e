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
	boolean stopped=true;
	boolean scrollUp=true;
	public DragScroller(ListView listView)
	{
		this.listView = listView;

	}

	public void onDrag(DragEvent event)
	{
		switch (event.getAction())
		{
			// Compares the exit Y with the Y at start or entry. Leaving below scrolls down;
			// leaving above scrolls up.
			case DragEvent.ACTION_DRAG_EXITED:
				if (event.getY() > lastY)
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
		}
	}

	@Override
	public void run() {

		do {
			// Moves two positions per pass until a drop, drag end or re-entry sets stopped.
			listView.smoothScrollByOffset(scrollUp ? -2 : 2);
			try {
				if (stopped)
					return;
			} catch (Exception ex) {
				stopped = true;
			}
		}while (true);
	}
}
