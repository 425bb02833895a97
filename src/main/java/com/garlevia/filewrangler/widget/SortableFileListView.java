/*
 * A file list that puts a spacer into its adapter at the item being dragged over. The spacer is
 * removed when the drag moves far away or stops, and currentPosition holds its index, with -1
 * meaning none.
 */
package com.garlevia.filewrangler.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.widget.ListAdapter;

public class SortableFileListView extends FileListView {

  SortableListAdapter adapter;
  int currentPosition = -1;

  public SortableFileListView(Context context) {
    super(context);
  }

  public SortableFileListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SortableFileListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void dragExitedChildItem(View view, int position, DragEvent event) {
    // The spacer is removed only when the exited position is more than two rows from it. For a
    // spacer at 5, leaving row 8 removes it, but leaving row 7 does not.
    if (currentPosition != -1 && Math.abs(currentPosition - position) > 2)
      removeSpacer();
  }

  @Override
  protected void onDragStopped(DragEvent event) {
    super.onDragStopped(event);
    removeSpacer();
  }

  @Override
  protected void dragEnteredChildItem(int position, View view, DragEvent event) {
    if (view != null)
      addSpacer(position);
  }

  @Override
  public void setAdapter(ListAdapter adapter) {
    super.setAdapter(adapter);
    // The adapter must implement SortableListAdapter, or this cast throws. A null adapter leaves
    // the field null, and spacer calls then do nothing.
    this.adapter = (SortableListAdapter) adapter;
  }

  private void removeSpacer() {
    if (adapter != null)
      adapter.clearSpacer();
    currentPosition = -1;
  }

  private void addSpacer(int position) {
    if (adapter != null)
      adapter.addSpacer(position);
    currentPosition = position;
  }

  public interface SortableListAdapter {
    void clearSpacer();
    void addSpacer(int position);
  }
}
