/*
 * Inflates a help page from a layout resource id kept in the fragment's arguments, so a page the
 * framework recreates shows the same layout.
 */
package com.garlevia.filewrangler.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of help, showing the layout it was made with.
 */
public class HelpPageFragment extends Fragment {
    private static final String LAYOUT_KEY = "layout";

    public static HelpPageFragment getInstance(int layoutResId) {
        HelpPageFragment fragment = new HelpPageFragment();
        Bundle args = new Bundle();
        args.putInt(LAYOUT_KEY, layoutResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getArguments().getInt(LAYOUT_KEY), container, false);
    }
}
