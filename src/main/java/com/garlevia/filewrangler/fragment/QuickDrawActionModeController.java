/*
 * Action mode for quick draw items: the menu comes from the quick draw context resource, delete
 * removes the selected nodes from favorites, and other items go to the activity's options
 * handling.
 */
package com.garlevia.filewrangler.fragment;

import android.view.Menu;
import android.view.MenuItem;

import com.garlevia.filewrangler.R;

/**
 * Special case of a list item action mode...used on quick draw items.
 */
public class QuickDrawActionModeController extends FilePaneActionModeController {
    /**
     * Leaves the inflated menu unchanged for every selection.
     */
    protected void prepareActionMenu(Menu menu){}

    protected boolean handleActionMenuClick(MenuItem menuItem){
        boolean returnVal = false;

        // Without an attached activity and pane, no item is handled and false is returned.
        if(activity != null && filePane != null){
            switch (menuItem.getItemId()) {
                case R.id.menu_delete:
                    activity.removeFavorites(filePane.getSelectedNodes());

                    break;
                default:
                    returnVal =  activity.onOptionsItemSelected(menuItem);

                    // Refreshes the action menu only when the activity consumed the item.
                    if(returnVal){
                        if(actionMode != null){
                            actionMode.invalidate();
                        }
                    }
            }
        }

        return returnVal;
    }

    protected int getActionMenuResource(){
        return R.menu.quick_draw_context;
    }
}
