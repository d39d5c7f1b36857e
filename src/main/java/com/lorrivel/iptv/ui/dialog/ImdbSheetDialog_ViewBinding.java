/*
 * Fills each view field of ImdbSheetDialog from the given root view by id, and clears those fields
 * again on unbind. The constructor runs when ButterKnife.bind is called on the sheet, including
 * the second bind after a configuration change. findRequiredViewAsType throws if an id is absent
 * from the layout or the view has another type, naming the field in its message. unbind works only
 * once: it drops the target reference before clearing the fields, so a second call finds null and
 * throws IllegalStateException.
 */
package com.lorrivel.iptv.ui.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorrivel.iptv.R;

public class ImdbSheetDialog_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private ImdbSheetDialog target;

  public ImdbSheetDialog_ViewBinding(ImdbSheetDialog target, View source) {
    this.target = target;

    target.headerDesc = Utils.findRequiredViewAsType(source, R.id.headerDesc, "field 'headerDesc'", TextView.class);
    target.tvHeader = Utils.findRequiredViewAsType(source, R.id.tvHeader, "field 'tvHeader'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.desc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'desc'", TextView.class);
    target.genre = Utils.findRequiredViewAsType(source, R.id.genre, "field 'genre'", TextView.class);
    target.playListTitle = Utils.findRequiredViewAsType(source, R.id.playListTitle, "field 'playListTitle'", TextView.class);
    target.movieIcon = Utils.findRequiredViewAsType(source, R.id.movieIcon, "field 'movieIcon'", ImageView.class);
    target.playChannel = Utils.findRequiredViewAsType(source, R.id.playChannel, "field 'playChannel'", ImageView.class);
    target.ratingBar = Utils.findRequiredViewAsType(source, R.id.ratingBar, "field 'ratingBar'", RatingBar.class);
    target.descScrollView = Utils.findRequiredViewAsType(source, R.id.descScrollView, "field 'descScrollView'", ScrollView.class);
    target.circleView = Utils.findRequiredViewAsType(source, R.id.circleView, "field 'circleView'", CircleProgressView.class);
  }

  @Override
  public void unbind() {
    ImdbSheetDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerDesc = null;
    target.tvHeader = null;
    target.title = null;
    target.desc = null;
    target.genre = null;
    target.playListTitle = null;
    target.movieIcon = null;
    target.playChannel = null;
    target.ratingBar = null;
    target.descScrollView = null;
    target.circleView = null;
  }
}
