/*
 * Overrides the shadow hook that FilePaneFragment calls on focus changes and view setup, so the
 * left pane marks its focus and shows its right shadow only when unfocused.
 */
package com.garlevia.filewrangler.fragment;

import android.view.View;

import com.garlevia.filewrangler.widget.FilePaneView;

public class LeftFilePaneFragment extends FilePaneFragment {

    protected void updateShadows(){
        FilePaneView fileView = getFileView();
        if(fileView != null) {
            fileView.setFocus(isPanelFocused);

        	if(isPanelFocused){
                setRightShadowVisibility(View.INVISIBLE);
            }
            else{
                setRightShadowVisibility(View.VISIBLE);
            }
        }
    }
}
