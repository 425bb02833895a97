package com.garlevia.filewrangler.widget;

import android.view.DragEvent;
import android.view.View;

/**
 * Drag callbacks from a file pane; onDragDropped may get a null view and position -1.
 */
public interface FileViewDragListener {
  // item hovered over for longer than the hover time
  void onHoverTimeout(View folderPreview);
  boolean onShouldHoverStart(View folderPreview);
  void onDragDropped(View folderPreview, int position, DragEvent event);
  void onDragEntered();
  boolean canHandleDrop(DragEvent event);
  void onDragFinished(DragEvent event);
}
