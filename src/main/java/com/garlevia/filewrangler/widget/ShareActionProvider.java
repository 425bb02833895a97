package com.garlevia.filewrangler.widget;

import android.content.Context;
import android.view.View;

/**
 * Share action provider that creates no action view, so no share widget is shown in the action bar.
 */
public class ShareActionProvider extends android.widget.ShareActionProvider {
  public ShareActionProvider(Context context) {
    super(context);
  }

  /**
   * Returning null is the only change; all sharing behaviour comes from the base provider.
   */
  @Override
  public View onCreateActionView() {
    return null;
  }
}
