/*
 * A bar that shows either a breadcrumb strip or a search-result summary, and hides both while its
 * SearchView is expanded. state records which panel updateView should show, and
 * prepareForSearchQuery hides both panels while a query is typed. Crumb clicks, search entry and
 * query submits go to a NavBarListener, and nothing is sent until one is set. searchFinished
 * shrinks the search progress strip through the SearchProgressWidth getter and setter pair.
 * resetSearchProgressWidth restores the strip before new results are shown.
 */
package com.garlevia.filewrangler.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.model.BreadCrumb;

import java.util.List;

public class NavigationBarView extends LinearLayout {

  private HorizontalScrollView breadCrumbScroll;
  private LinearLayout breadCrumbParentView;
  private SearchView searchView;
  private NavBarListener listener;
  private View searchResultPanelView;
  private TextView searchResultsTextView;
  /**
   * Only showBreadCrumbs and showSearchResults change this value.
   */
  private State state = State.BreadCrumb;
  private View searchProgress;

  public NavigationBarView(Context context) {
    super(context);
    init(context);
  }

  public NavigationBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public NavigationBarView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public void setOnNavBarListener(NavBarListener navBarListener) {
    listener = navBarListener;
  }

  private View createHomeBreadCrumbView(BreadCrumb node, Context context, boolean first) {
    ImageButton button = new ImageButton(context);
    // The home crumb is drawn as an icon button, not text. The first crumb built gets the
    // breadcrumb background and the others get the item background.
    button.setImageResource(R.drawable.fw_home);
    if (first) {
      button.setBackgroundResource(R.drawable.breadcrumb_background);
    }
    else
      button.setBackgroundResource(R.drawable.navigation_bar_item_background);
    button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    // The tag holds the crumb node, and breadCrumbClicked reads it back on click.
    button.setTag(node);
    // setPadding takes pixels, so this padding does not scale with screen density.
    button.setPadding(20, 0, 20, 0);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        breadCrumbClicked(view);
      }
    });

    return button;
  }

  private View createBreadCrumbView(BreadCrumb node, Context context, boolean first) {
    Button button = new Button(context);
    button.setTag(node);
    if (first) {
      button.setBackgroundResource(R.drawable.breadcrumb_background);
    }
    else
      button.setBackgroundResource(R.drawable.navigation_bar_item_background);
    // A "/" title is shown as the root folder label. All other titles are shown as they are.
    button.setText(node.getTitle().equals("/") ? context.getString(R.string.root_folder) : node.getTitle());
    // A bare float passed to setTextSize is read as sp.
    button.setTextSize(18);
    button.setPadding(20, 0, 20, 0);
    button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        breadCrumbClicked(view);
      }
    });

    if (node.isCurrentDirectory()) {
      // highlight the current pane's directory
      button.setTextColor(getResources().getColor(R.color.highlight_color));
    }

    return button;
  }

  private void breadCrumbClicked(View view) {
    if (listener != null && view != null) {
      // The tag set when the button was built is cast back to BreadCrumb here.
      BreadCrumb node = (BreadCrumb) view.getTag();
      listener.onBreadCrumbClick(node);
    }
  }

  public void showBreadCrumbs(List<BreadCrumb> breadCrumbNodes, Context context) {
    state = State.BreadCrumb;
    breadCrumbParentView.removeAllViews();

    boolean first = true;
    // The list is walked backwards, so its last node is added first at the far left and gets the
    // first-crumb background. For example, [current, parent, home] shows as home, parent, current.
    for (int i = breadCrumbNodes.size() - 1; i >= 0; i--) {
      BreadCrumb node = breadCrumbNodes.get(i);

      View button = node.isHomeNode() ?
          createHomeBreadCrumbView(node, context, first) :
          createBreadCrumbView(node, context, first);
      breadCrumbParentView.addView(button);
      first = false;
    }
    // Collapsing the search before updateView keeps the expanded SearchView from covering the new
    // crumbs.
    clearSearch();
    updateView();
  }

  private void clearSearch() {
    if (!searchView.isIconified()) {
      // The query is cleared first because SearchView's close step only empties a non-empty query
      // instead of collapsing the view.
      searchView.setQuery("", false);
      searchView.setIconified(true);
    }
  }

  public void showSearchResults(String query, String directoryName, Context context) {
    state = State.SearchResult;
    String result = context.getString(R.string.search_results, query, directoryName);
    searchResultsTextView.setText(result);
    // The progress strip is set back to full size before results arrive. searchFinished later
    // shrinks it.
    resetSearchProgressWidth();
    clearSearch();
    updateView();
  }

  public void showSearchQuery(CharSequence query) {
    prepareForSearchQuery();
    searchView.setIconified(false);
    // Passing false fills in the text without submitting it.
    searchView.setQuery(query, false);
  }

  private void init(Context context) {
    // The three layouts are added as children of this bar in this order.
    inflate(context, R.layout.navigation_bar_search_result, this);
    inflate(context, R.layout.navigation_bar_breadcrumbs, this);
    inflate(context, R.layout.navigation_bar_search, this);

    searchResultPanelView = findViewById(R.id.search_results_panel);
    searchResultsTextView = (TextView) searchResultPanelView.findViewById(R.id.search_results);
    searchProgress = searchResultPanelView.findViewById(R.id.search_progress);

    breadCrumbScroll = (HorizontalScrollView) findViewById(R.id.breadcrumb_horizontalscroll);
    breadCrumbScroll.addOnLayoutChangeListener(new OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // After every layout change the strip scrolls right by its own width, which is clamped to
        // the scroll range, so the rightmost crumb stays in view.
        breadCrumbScroll.smoothScrollBy(breadCrumbScroll.getWidth(), 0);
      }
    });
    breadCrumbParentView = (LinearLayout) breadCrumbScroll.findViewById(R.id.bread_crumb_buttons);
    searchView = (SearchView) findViewById(R.id.search);
    searchView.setSubmitButtonEnabled(true);
    searchView.setOnSearchClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null)
          listener.onEnteredSearch();
        prepareForSearchQuery();
      }
    });
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // The view collapses before the listener runs. Returning false lets the SearchView do its
        // default submit action.
        searchView.setIconified(true);
        if (listener != null)
          listener.onQueryTextSubmit(query);
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        return false;
      }
    });
    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {
        // Closing the search shows again whichever panel state names.
        updateView();
        return false;
      }
    });
    searchResultPanelView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        searchView.setIconified(false);
      }
    });
  }

  private void updateView() {
    if (state == State.BreadCrumb) {
      breadCrumbScroll.setVisibility(View.VISIBLE);
      searchResultPanelView.setVisibility(View.GONE);
    }
    else if (state == State.SearchResult) {
      breadCrumbScroll.setVisibility(View.GONE);
      searchResultPanelView.setVisibility(View.VISIBLE);
    }
  }

  private void prepareForSearchQuery() {
    searchResultPanelView.setVisibility(View.GONE);
    breadCrumbScroll.setVisibility(View.GONE);
  }

  public CharSequence getPendingQuery() {
    // Returns null while the search is collapsed, even if text was typed before.
    return searchView.isIconified() ? null : searchView.getQuery();
  }

  public void hideSearch() {
    if (!searchView.isIconified()) {
      searchView.setIconified(true);
    }
  }

  public void searchFinished() {
    // With a single value, ObjectAnimator reads the start width from getSearchProgressWidth and
    // animates to 0 over 200 ms.
    ObjectAnimator.ofInt(this, "SearchProgressWidth", 0).setDuration(200L).start();
  }

  public void setSearchProgressWidth(int newWidth) {
    // The progress view's parent must be a RelativeLayout, or this cast throws. The width is in
    // pixels.
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchProgress.getLayoutParams();
    layoutParams.width = newWidth;
    searchProgress.setLayoutParams(layoutParams);
  }

  public int getSearchProgressWidth() {
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchProgress.getLayoutParams();
    return layoutParams.width;
  }

  private void resetSearchProgressWidth() {
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchProgress.getLayoutParams();
    // Setting the width to the height makes the strip square. For example, a height of 48 px gives
    // a width of 48 px.
    layoutParams.width = layoutParams.height;
    searchProgress.setLayoutParams(layoutParams);
  }

  private enum State {
    BreadCrumb,
    SearchResult,
  }

  public interface NavBarListener {
    void onBreadCrumbClick(BreadCrumb crumb);
    void onEnteredSearch();
    /**
     * This view does not use the returned boolean.
     */
    boolean onQueryTextSubmit(String query);
  }
}
