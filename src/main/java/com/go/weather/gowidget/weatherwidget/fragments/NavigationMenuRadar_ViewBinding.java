/*
 * Connects the radar menu's views to its fragment in the same way as the drawer binding. The
 * constructor fills llAutoStartManager and rlAutoStartManager from source and sends clicks on the
 * first of them to onViewClicked. unbind clears the fields and the listener, and it throws if it
 * is called twice.
 */
package com.go.weather.gowidget.weatherwidget.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.go.weather.gowidget.weatherwidget.R;

public class NavigationMenuRadar_ViewBinding implements Unbinder {
  private NavigationMenuRadar target;

  /**
   * Holds the clickable row so its listener can be detached in unbind without reading the target's
   * field.
   */
  private View autoStartManagerView;

  public NavigationMenuRadar_ViewBinding(final NavigationMenuRadar target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ll_auto_start_manager, "field 'llAutoStartManager' and method 'onViewClicked'");
    target.llAutoStartManager = Utils.castView(view, R.id.ll_auto_start_manager, "field 'llAutoStartManager'", LinearLayout.class);
    autoStartManagerView = view;
    // onViewClicked takes no view, so every debounced click on this row calls the same handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
    target.rlAutoStartManager = Utils.findRequiredViewAsType(source, R.id.rl_auto_start_manager, "field 'rlAutoStartManager'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    NavigationMenuRadar target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // After this line target is null, so the check above turns a second unbind into an
    // IllegalStateException.
    this.target = null;

    target.llAutoStartManager = null;
    target.rlAutoStartManager = null;

    autoStartManagerView.setOnClickListener(null);
    autoStartManagerView = null;
  }
}
