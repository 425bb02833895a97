/*
 * A pane that shows a list of files and fades between that list and a progress panel. It inflates
 * its list layout, which subclasses can change through getListViewResource, lays a focus overlay
 * on top and keeps the child views it finds. Most list calls are passed straight on to the inner
 * FileListView. Two animator sets are built once, and isProgressShown makes sure only one of them
 * is started at a time. Drag events on the list's container go to a FileViewDragListener, and
 * setNodes gives new models to the list's adapter.
 */
package com.garlevia.filewrangler.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.adapter.FileModelAdapter;
import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.model.FileModel;

import java.util.ArrayList;
import java.util.List;

public class FilePaneView extends RelativeLayout {

  /**
   * Created on the thread that builds the view and bound to that thread's Looper, so work posted
   * to it runs later on the same thread, not at once.
   */
  private final Handler handler = new Handler();
  /**
   * Starts as true, so a showProgress call made before any hideProgress does nothing.
   */
  private boolean isProgressShown = true;
  private View dropHere;
  private TextView emptyMessage;
  private View progressBar;
  private FileListView listView;
  private View focusOverlay;
  private AnimatorSet showProgressAnimators;
  private AnimatorSet hideProgressAnimators;

  public FilePaneView(Context context) {
    super(context);
    init(context);
  }

  public FilePaneView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public FilePaneView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  protected int getListViewResource() {
    return R.layout.file_list_view;
  }

  private void init(Context context) {
    // Inflating with this as the root puts the layout's children straight into the pane. The call
    // comes from the constructor, so a subclass override of getListViewResource runs before the
    // subclass's own fields are set and must not depend on them.
    inflate(context, getListViewResource(), this);
    // Inflated with no root and added last, so the overlay is drawn above the list.
    focusOverlay = inflate(context, R.layout.file_view_overlay, null);
    addView(focusOverlay);
    // A list layout may leave out the drop-here, empty and progress views, which then stay null
    // and are checked later. The list view is cast and used with no check, so every list layout
    // must define file_view.
    listView = (FileListView) findViewById(R.id.file_view);
    dropHere = findViewById(R.id.drop_here_message);
    emptyMessage = (TextView) findViewById(R.id.empty_pane_message);
    progressBar = findViewById(R.id.progress_panel);
    listView.setItemsCanFocus(false);
    listView.setCacheColorHint(Color.WHITE);
    listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

    // The show set fades the list and both messages from 1 to 0 alpha and the progress panel from
    // 0 to 1. The hide set swaps each pair of values.
    List<ObjectAnimator> showProgress = new ArrayList<ObjectAnimator>();
    addAnimator(showProgress, listView, "Alpha", 1, 0);
    addAnimator(showProgress, emptyMessage, "Alpha", 1, 0);
    addAnimator(showProgress, dropHere, "Alpha", 1, 0);
    addAnimator(showProgress, progressBar, "Alpha", 0, 1);

    List<ObjectAnimator> hideProgress = new ArrayList<ObjectAnimator>();
    addAnimator(hideProgress, listView, "Alpha", 0, 1);
    addAnimator(hideProgress, emptyMessage, "Alpha", 0, 1);
    addAnimator(hideProgress, dropHere, "Alpha", 0, 1);
    addAnimator(hideProgress, progressBar, "Alpha", 1, 0);

    // A duration set on the AnimatorSet applies to every child, so each fade lasts 200 ms.
    hideProgressAnimators = new AnimatorSet().setDuration(200L);
    hideProgressAnimators.playTogether(hideProgress.toArray(new ObjectAnimator[hideProgress.size()]));
    hideProgressAnimators.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
        // The list is made visible first, because the show set leaves it GONE and it could not
        // fade in otherwise.
        listView.setVisibility(View.VISIBLE);
        if (progressBar != null)
          progressBar.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // After the fade the panel is set to GONE, so it takes no layout space and no touches.
        if (progressBar != null)
          progressBar.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationCancel(Animator animator) {}

      @Override
      public void onAnimationRepeat(Animator animator) {}
    });

    showProgressAnimators = new AnimatorSet().setDuration(200L);
    showProgressAnimators.playTogether(showProgress.toArray(new ObjectAnimator[showProgress.size()]));
    showProgressAnimators.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
        if (progressBar != null)
          progressBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // Only the list is set to GONE. The messages keep their visibility at alpha 0.
        listView.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationCancel(Animator animator) {}

      @Override
      public void onAnimationRepeat(Animator animator) {}
    });
  }

  /**
   * A null target is skipped, so a view missing from the layout just loses its fade. "Alpha" is
   * applied through the view's setAlpha.
   */
  private void addAnimator(List<ObjectAnimator> animators, Object object, String property, float... values) {
    if (object != null)
      animators.add(ObjectAnimator.ofFloat(object, property, values));
  }

  public void setFocus(boolean isFocused) {
    if (isFocused) {
      focusOverlay.setVisibility(View.INVISIBLE);
    }
    else {
      focusOverlay.setVisibility(View.VISIBLE);
    }
  }

  public void showDropHereMessage() {
    if (dropHere != null) {
      dropHere.setVisibility(View.VISIBLE);
    }
  }

  public void hideDropHereMessage() {
    if (dropHere != null) {
      dropHere.setVisibility(View.GONE);
    }
  }

  /**
   * A null message hides the text. Any other string, even an empty one, shows it.
   */
  public void setEmptyDirectoryMessage(String message) {
    if (emptyMessage != null) {
      if (message == null) {
        emptyMessage.setVisibility(View.GONE);
      }
      else {
        emptyMessage.setVisibility(View.VISIBLE);
        emptyMessage.setText(message);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    // consume touch events so they don't pass through the file list
    return true;
  }

  @Override
  public void setOnTouchListener(OnTouchListener listener) {
    // The same listener goes on the list and on the pane, so it sees touches on either one.
    listView.setOnTouchListener(listener);
    super.setOnTouchListener(listener);
  }

  public void showProgress() {
    if (!isProgressShown) {
      // A running hide is cancelled so the two sets do not set the same alphas at once. The flag
      // flips as the fade starts, so a quick reverse call starts the other set from its fixed
      // start values, and the alphas jump.
      if (hideProgressAnimators.isRunning()) {
        hideProgressAnimators.cancel();
      }
      showProgressAnimators.start();
      isProgressShown = true;
    }
  }

  public void hideProgress() {
    if (isProgressShown) {
      if (showProgressAnimators.isRunning()) {
        showProgressAnimators.cancel();
      }
      hideProgressAnimators.start();
      isProgressShown = false;
    }
  }

  public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
    listView.setOnItemClickListener(onItemClickListener);
  }

  public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
    listView.setOnItemLongClickListener(listener);
  }

  public void setItemChecked(int position, boolean value) {
    listView.setItemChecked(position, value);
  }

  public int getFirstVisiblePosition() {
    return listView.getFirstVisiblePosition();
  }

  public void setOnScrollListener(AbsListView.OnScrollListener l) {
    listView.setOnScrollListener(l);
  }

  public File getChildNode(int index) {
    // Whatever the list gives as the child's tag is cast to File, so a tag of any other type
    // throws ClassCastException.
    return (File) listView.getChildTag(index);
  }

  public void setAdapter(ListAdapter listAdapter) {
    listView.setAdapter(listAdapter);
  }

  public void jumpToPosition(final int position) {
    // setSelection is posted instead of called, so it runs on a later turn of the message loop.
    handler.post(new Runnable() {
      @Override
      public void run() {
        listView.setSelection(position);
      }
    });
  }

  public void setOnFileViewDragListener(final FileViewDragListener fileViewDragListener) {
    listView.setOnFileViewDragListener(fileViewDragListener);
    View view = findViewById(R.id.file_list_layout);
    view.setOnDragListener(new OnDragListener() {
      @Override
      public boolean onDrag(View pane, DragEvent event) {
        // Actions not handled below keep canHandle true. On ACTION_DRAG_STARTED the return value
        // decides whether this view receives the rest of the drag.
        boolean canHandle = true;
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
          canHandle = fileViewDragListener.canHandleDrop(event);
        }
        else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
          fileViewDragListener.onDragEntered();
        }
        else if (event.getAction() == DragEvent.ACTION_DROP) {
          // if we get a drop here, it didn't get handled by child views
          fileViewDragListener.onDragDropped(null, -1, event);
        }

        return canHandle;
      }
    });
  }

  public void setMaxScrollSpeed(int scrollSpeed) {
    listView.setMaxScrollSpeed(scrollSpeed);
  }

  public void setHoverTime(int milliseconds) {
    listView.setHoverTime(milliseconds);
  }

  public void setNodes(List<FileModel> fileModels) {
    listView.onDataSetSizeAboutToChange();
    // The list's adapter must be a FileModelAdapter, or the cast throws. The models are swapped
    // between the list's before and after calls.
    FileModelAdapter fileAdapter = (FileModelAdapter) listView.getAdapter();
    fileAdapter.setFileModels(fileModels);
    listView.onDataSetSizeChanged();
    // postInvalidate asks for a redraw and may be called from any thread.
    postInvalidate();
  }
}
