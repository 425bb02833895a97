/*
 * Works like FilePaneView but overrides the layout hook to inflate the quick_draw_list_view list
 * layout. All other behavior is inherited.
 */
package com.garlevia.filewrangler.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garlevia.filewrangler.R;

public class QuickDrawPaneView extends FilePaneView {

  public QuickDrawPaneView(Context context) {
    super(context);
  }

  public QuickDrawPaneView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public QuickDrawPaneView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected int getListViewResource() {
    return R.layout.quick_draw_list_view;
  }
}
