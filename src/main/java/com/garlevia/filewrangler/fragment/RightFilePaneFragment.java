/*
 * Right-hand file pane whose only change is in how it draws shadows. It pushes its focus flag to
 * the pane view, hides its left shadow while focused and shows it otherwise. Before the view
 * exists, it does nothing.
 */
package com.garlevia.filewrangler.fragment;

import android.view.View;

import com.garlevia.filewrangler.widget.FilePaneView;

public class RightFilePaneFragment extends FilePaneFragment  {

    @Override
    protected void updateShadows() {
        FilePaneView filePaneView = getFileView();

        if (filePaneView != null) {
            filePaneView.setFocus(isPanelFocused);
            if (isPanelFocused) {
                // Hide the left shadow of the right file pane.
                setLeftShadowVisibility(View.INVISIBLE);
            } else {
                setLeftShadowVisibility(View.VISIBLE);

            }
        }
    }
}
