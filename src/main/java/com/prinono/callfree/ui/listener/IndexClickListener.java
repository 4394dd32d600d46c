package com.prinono.callfree.ui.listener;

import android.view.View;

/**
 * Runs a shared callback with a list position that is fixed when the listener is built.
 */
public final class IndexClickListener implements View.OnClickListener {
  public interface ClickCallback {
    void onItemClick(int position, View view);
  }

  final ClickCallback callback;
  final int position;

  /**
   * The position does not follow later moves of the view. A null callback throws on the first
   * click.
   */
  public IndexClickListener(ClickCallback callback, int position) {
    this.callback = callback;
    this.position = position;
  }

  @Override
  public void onClick(View view) {
    this.callback.onItemClick(this.position, view);
  }
}
