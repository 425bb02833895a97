/*
 * A file pane that lists favorite files instead of a directory. The list is kept by a
 * QuickDrawModel, which is created on first use over the default SharedPreferences and is also
 * handed to the superclass. Each onStart reloads the favorites and clears the selection. Picking
 * an item does not browse inside this pane; it forwards the file and this fragment's id to the
 * listener. A drop that started in a file pane adds its files as favorites, and any other drop
 * reorders the entries already listed. Focus, shadows and pane registration do nothing here, and
 * the current directory is always null.
 */
package com.garlevia.filewrangler.fragment;

import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.model.FileModel;
import com.garlevia.filewrangler.model.FilePaneModel;
import com.garlevia.filewrangler.model.QuickDrawModel;

import java.util.List;

public class QuickDrawPaneFragment extends FilePaneFragment implements AdapterView.OnItemClickListener {
    /**
     * Static, so every instance shares one controller, built by the first
     * createActionModeController call and reused after that.
     */
    private static QuickDrawActionModeController actionModeController;
    private QuickDrawModel model;

    @Override
    public void onStart() {
        super.onStart();
        updateFavorites();
    }

    @Override
    protected FilePaneActionModeController createActionModeController() {
        if (actionModeController == null) {
            actionModeController = new QuickDrawActionModeController();
        }

        return actionModeController;
    }

    @Override
    public int getItemLayoutResource() {
        return R.layout.quick_draw_list_item;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public int getDragAndDropState() {
        return QUICK_DRAW_DRAG;
    }

    private void updateFavorites() {
        // Shows the progress indicator before the model reloads, then clears any selection left
        // from the previous list.
        getFileView().showProgress();

        getModel().updateFavorites();
        getModel().clearSelection();
    }

    @Override
    public void browseTo(File node) {
        // A null node or a missing listener makes this a no-op.
        if ((node != null) && (listener != null)) {
            listener.onNavigation(node, getId());
        }
    }

    @Override
    public File getCurrentDirectory() {
        // This pane has no directory of its own, so callers of this method get null.
        return null;
    }

    @Override
    protected void onRequestFocus() {

    }

    @Override
    public boolean getPanelFocus() {
        return false;
    }

    @Override
    public void setPanelFocus(boolean isFocused) {
    }

    @Override
    protected void registerFilePane() {

    }

    @Override
    protected int getViewResource() {
        return R.layout.quick_draw_pane;
    }

    @Override
    public void onDragDropped(View view, int position, DragEvent event) {
        // Only drags whose local state is an Integer flag set are handled; any other drop is
        // ignored.
        if ((event.getLocalState() != null) && (event.getLocalState() instanceof Integer)) {
            Integer dragAndDropState = (Integer) event.getLocalState();
            // FILE_PANE_DRAG in the local state marks a drag that started in a file pane.
            boolean isDraggedFromFilePane = ((dragAndDropState & FILE_PANE_DRAG) == FILE_PANE_DRAG);
            List<File> clipNode = getNodesFromDragEvent(event);
            // The position is used only when the drop lands on a view with a tag, such as a list
            // item; otherwise null is passed on to the model.
            Integer newPosition = (view != null) && (view.getTag() != null) ? position : null;

                if (isDraggedFromFilePane) {
                    addFavorites(clipNode, newPosition);
                } else {
                    model.changePosition(clipNode, newPosition);
                }
        }
    }

    @Override
    protected void updateShadows() {

    }

    public void addFavorites(List<File> files, Integer position) {
        // The model returns just the entries it actually added, so an empty list reports failure
        // to the listener.
        List<FileModel> addedFavorites = getModel().addFavorites(files, position);

        if (addedFavorites.isEmpty()) {
            listener.onQuickDrawItemsFailed();
        } else {
            listener.onQuickDrawItemsAdded(addedFavorites);
        }
    }

    public void removeFavorites(List<File> files) {
        getModel().removeFavorites(files);
    }

    @Override
    public QuickDrawModel getModel() {
        if (model == null) {
            // Goes through setModel so that both this field and the superclass hold the same
            // model.
            setModel(new QuickDrawModel(this, PreferenceManager.getDefaultSharedPreferences(getActivity())));
        }

        return model;
    }

    @Override
    public void setModel(FilePaneModel model) {
        try {
            this.model = (QuickDrawModel) model;
            super.setModel(model);
        } catch (ClassCastException e) {
            // Rethrown with a message naming the model, so a wrong model type fails at assignment
            // rather than on a later use.
            throw new ClassCastException(model.toString() + " must be a quick draw model");
        }
    }
}
