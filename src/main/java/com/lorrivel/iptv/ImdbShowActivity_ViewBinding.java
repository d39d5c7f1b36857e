/*
 * Binds and clears the view fields of ImdbShowActivity. The constructor looks up each id under the
 * source view and casts it, and fails with an error naming the field when a view is missing or of
 * the wrong type. unbind nulls the same fields and the stored target, so a second call throws
 * IllegalStateException.
 */
package com.lorrivel.iptv;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ImdbShowActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind; after that it is null, which is how a repeated unbind is
   * detected.
   */
  private ImdbShowActivity target;

  public ImdbShowActivity_ViewBinding(ImdbShowActivity target, View source) {
    this.target = target;

    target.headerDesc = Utils.findRequiredViewAsType(source, R.id.headerDesc, "field 'headerDesc'", TextView.class);
    target.tvHeader = Utils.findRequiredViewAsType(source, R.id.tvHeader, "field 'tvHeader'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.desc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'desc'", TextView.class);
    target.genre = Utils.findRequiredViewAsType(source, R.id.genre, "field 'genre'", TextView.class);
    target.nextmovie = Utils.findRequiredViewAsType(source, R.id.nextmovie, "field 'nextmovie'", ImageButton.class);
    target.prevmovie = Utils.findRequiredViewAsType(source, R.id.prevmovie, "field 'prevmovie'", ImageButton.class);
    target.movieIcon = Utils.findRequiredViewAsType(source, R.id.movieIcon, "field 'movieIcon'", ImageView.class);
    target.playChannel = Utils.findRequiredViewAsType(source, R.id.playChannel, "field 'playChannel'", ImageView.class);
    target.ratingBar = Utils.findRequiredViewAsType(source, R.id.ratingBar, "field 'ratingBar'", RatingBar.class);
  }

  @Override
  public void unbind() {
    ImdbShowActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The stored reference is cleared before the fields are, so the binding keeps no hold on the
    // activity once unbind runs.
    this.target = null;

    target.headerDesc = null;
    target.tvHeader = null;
    target.title = null;
    target.desc = null;
    target.genre = null;
    target.nextmovie = null;
    target.prevmovie = null;
    target.movieIcon = null;
    target.playChannel = null;
    target.ratingBar = null;
  }
}
