/*
 * Extends the progress dialog into a full-screen busy indicator with a spinning circle. show()
 * resets the state and starts spinning. showDone or showError then sets a result flag and animates
 * the circle to full. When the animation settles to IDLE, onAnimationStateChanged draws the result
 * icon and label, and it runs the optional DoneListener through CompletionTask. Anything that
 * touches the views needs onCreate to have run first, which the first show() does.
 */
package com.lorrivel.iptv.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import at.grabner.circleprogress.AnimationState;
import at.grabner.circleprogress.AnimationStateChangedListener;
import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.helper.DrawableCache;
import com.norbsoft.typefacehelper.TypefaceHelper;

public class LoadingProgressDialog extends ProgressDialog implements AnimationStateChangedListener {

	TextView labelView = null;
	CircleProgressView circleView;
	ImageView resultImage;
	String message="";
	/**
	 * done and failed select which result IDLE draws. showDone and showError each clear the other
	 * flag, and show() clears both.
	 */
	boolean done=false;
	boolean failed=false;
	/**
	 * Set only once a result is shown; while false, touches are swallowed without closing.
	 */
	boolean dismissOnTouch=false;
	DoneListener callback = null;
	boolean spinning = false;
	boolean dismissed=false;


	public static LoadingProgressDialog create(Context context)
	{
		return new LoadingProgressDialog(context);
	}
	public LoadingProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Set the progress state as done
	 */
	public void showDone()
	{
		// The message is emptied, so the done state shows a blank label next to the check icon.
		message = "";
		failed=false;
		done=true;
		circleView.setMaxValue(100);
		circleView.setBarColor(getContext().getResources().getColor(R.color.appcolor_blue));
		// Animating from 0 to 100 of a maximum of 100 over 1000 ms fills the bar, and the IDLE
		// state change that follows renders the result.
		circleView.setValueAnimated(0.0f, 100, 1000);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		dismissOnTouch=true;
	}

	/**
	 * Set the progress value
	 * @param max Max value
	 * @param value Setted value
	 */
	public void setProgressValue(float max, float value)
	{
		// circleView is null until onCreate has run, so call this only after show().
		circleView.setMaxValue(max);
		circleView.setValue(value);
	}

	/**
	 * Set the message with id from resource
	 * @param stringId
	 */
	public void setMessageResource(int stringId)
	{
		message = getContext().getResources().getString(stringId);
		this.setMessage(message);
	}

	/**
	 * Show an error message made of a string resource followed by the given text
	 * @param msgId
	 * @param formatString
	 */
	public void setFormattedMessage(int msgId, String formatString)
	{
		// A resource reading "Load failed" with text "timeout" gives the error "Load failed
		// timeout".
		String msg = getContext().getResources().getString(msgId)+" "+formatString;
		showError(msg);
	}

	@Override
	public void onAnimationStateChanged(AnimationState animationState) {
		switch (animationState) {
			case IDLE:
				// Failure is checked first. The orange delete icon and the orange label mark an
				// error.
				if (failed)
				{
					resultImage.setVisibility(View.VISIBLE);
					labelView.setTextColor(getContext().getResources().getColor(R.color.appcolor_orange));
                    resultImage.setImageDrawable(DrawableCache.getInstance().get(R.drawable.tableview_slide_29_delete));
					resultImage.getDrawable().setColorFilter(getContext().getResources().getColor(R.color.appcolor_orange),PorterDuff.Mode.SRC_ATOP);

					labelView.setText(this.message);
					labelView.setSelected(true);

					// With no callback the result stays on screen and nothing else happens.
					if (callback == null)
						break;

					CompletionTask task = new CompletionTask();
					task.execute();
				}
				else
				if (done) {
					resultImage.setVisibility(View.VISIBLE);
                    resultImage.setImageDrawable(DrawableCache.getInstance().get(R.drawable.progress_48_done));
					resultImage.getDrawable().setColorFilter(getContext().getResources().getColor(R.color.appcolor_blue),PorterDuff.Mode.SRC_ATOP);
					labelView.setTextColor(getContext().getResources().getColor(R.color.appcolor_light_gray));
					labelView.setText(this.message);

					if (callback==null)
						break;

					CompletionTask task = new CompletionTask();
					task.execute();
				}
				break;
			case SPINNING:
				break;
			case END_SPINNING:
				// spinning is true from show() until the circle reports END_SPINNING.
				spinning = false;
				break;
		}
	}

	// API

	public void setCallback(DoneListener callback)
	{
		this.callback=callback;
	}

	/**
	 * Show the "working state" of this dialog
	 * @param msg
	 */
	public void showMessage(String msg)
	{
		// The message is stored before show(), which copies it into the label.
		this.message=msg;
		show();
	}

	/**
	 * Show the spinning of the dialog with a new message passed from String resources
	 * @param msg String resources
	 */
	public void showMessageResource(int msg)
	{
		showMessage(getContext().getString(msg));
	}

	/**
	 * Show the error message on the dialog
	 * @param msg
	 */
	public void showError(String msg)
	{
		failed = true;
		done=false;
		message = msg;
		circleView.setMaxValue(100);
		circleView.setBarColor(getContext().getResources().getColor(R.color.appcolor_orange));
		circleView.setValueAnimated(0.0f, 100, 1000);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		dismissOnTouch=true;
	}

	/**
	 * Show the error message on the dialog from string resources
	 * @param msgId
	 */
	public void showErrorResource(int msgId)
	{
		showError(getContext().getResources().getString(msgId));
	}



	@Override
	public void dismiss() {
		// Records the dismissal, and show() clears it again.
		this.dismissed=true;
		super.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.iptv_progress_dialog);

		labelView = (TextView)findViewById(R.id.label);
		resultImage = (ImageView)findViewById(R.id.progressResult);
	    // The views are looked up here, so before the first show() they are all null.
	    circleView = (CircleProgressView)findViewById(R.id.circleView);
		circleView.setTextMode(TextMode.TEXT);
		circleView.setUnitVisible(false);
		circleView.setShowTextWhileSpinning(true); // Show/hide text in spinning mode
		circleView.setMaxValue(100);
		circleView.setTextColorAuto(true);
		circleView.setSpinSpeed(8.0f);
		circleView.setOnAnimationStateChangedListener(this);

		TypefaceHelper.typeface(labelView);

		// MATCH_PARENT makes the dialog window cover the whole screen.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed. The dialog closes only after showDone or showError has set
		// dismissOnTouch.
		if (dismissOnTouch)
			this.dismiss();
		return true;
	}

	@Override
	public void setMessage(CharSequence message) {
		super.setMessage(message);
		// The field is kept in step, so a later show() redraws the same text. labelView is still
		// null before onCreate, hence the check.
		this.message = message.toString();
		if (labelView!=null)
			labelView.setText(message);
	}

	@Override
	public void show() {
		// super.show() comes first because it triggers onCreate on the first call, which creates
		// the views used below.
		super.show();
		// The result state is reset so a reused dialog starts again in its spinning,
		// non-dismissable state.
		failed=false;
		done=false;
		dismissed=false;
		setCanceledOnTouchOutside(false);
		resultImage.setVisibility(View.GONE);
		dismissOnTouch=false;
		getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.dialog_background_color)));
		circleView.setBarColor(getContext().getResources().getColor(R.color.appcolor_blue));
		circleView.setTextMode(TextMode.TEXT);
		circleView.setUnitVisible(false);
		circleView.setRimColor(android.graphics.Color.WHITE);
		spinning = true;
		circleView.spin();
		labelView.setTextColor(getContext().getResources().getColor(R.color.appcolor_light_gray));
		labelView.setText(this.message);
	}

	/**
	 * Does nothing in the background and calls callback.onCompleted in onPostExecute on the UI
	 * thread, after the IDLE handler has drawn the result.
	 */
	private class CompletionTask extends AsyncTask<Void,Void,Boolean> {


		@Override
		protected Boolean doInBackground(Void... params) {
			return true;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Boolean value) {
			callback.onCompleted();
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Notified once the done or error state has been drawn.
	 */
	public interface DoneListener
	{
		void onCompleted();
	}

}
