/*
 * Fills each view field of EpgSheetDialog from the given root view by id, and clears those fields
 * again on unbind. The constructor runs when ButterKnife.bind is called on the sheet.
 * findRequiredViewAsType throws if an id is absent from the layout or the view has another type,
 * naming the field in its message. unbind works only once: it drops the target reference before
 * clearing the fields, so a second call finds null and throws IllegalStateException.
 */
package com.lorrivel.iptv.ui.dialog;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorrivel.iptv.R;

public class EpgSheetDialog_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private EpgSheetDialog target;

  public EpgSheetDialog_ViewBinding(EpgSheetDialog target, View source) {
    this.target = target;

    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.desc = Utils.findRequiredViewAsType(source, R.id.desc, "field 'desc'", TextView.class);
    target.playListTitle = Utils.findRequiredViewAsType(source, R.id.playListTitle, "field 'playListTitle'", TextView.class);
    target.channelIcon = Utils.findRequiredViewAsType(source, R.id.channelIcon, "field 'channelIcon'", ImageView.class);
    target.playChannel = Utils.findRequiredViewAsType(source, R.id.playChannel, "field 'playChannel'", ImageView.class);
    target.prevchannel = Utils.findRequiredViewAsType(source, R.id.prevchannel, "field 'prevchannel'", ImageButton.class);
    target.nextchannel = Utils.findRequiredViewAsType(source, R.id.nextchannel, "field 'nextchannel'", ImageButton.class);
    target.descScrollView = Utils.findRequiredViewAsType(source, R.id.descScrollView, "field 'descScrollView'", ScrollView.class);
    target.circleView = Utils.findRequiredViewAsType(source, R.id.circleView, "field 'circleView'", CircleProgressView.class);
  }

  @Override
  public void unbind() {
    EpgSheetDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.time = null;
    target.title = null;
    target.desc = null;
    target.playListTitle = null;
    target.channelIcon = null;
    target.playChannel = null;
    target.prevchannel = null;
    target.nextchannel = null;
    target.descScrollView = null;
    target.circleView = null;
  }
}
