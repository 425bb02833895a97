package com.garlevia.filewrangler.model;

import android.content.SharedPreferences;
import android.os.Environment;

import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.util.UriUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A pane that lists favorites instead of a directory. setCurrentDirectory does nothing and
 * getDirectory returns null, so the base class never starts a listing, builds no directory
 * breadcrumbs and shows no empty message.
 */
public class QuickDrawModel extends FilePaneModel {
    /**
     * Stored in place of the home URI so the favorite follows setHomePath. It is resolved each
     * time the list is rebuilt.
     */
    private static final String HOME_LINK = "link:/home";
    private final List<String> favorites = new ArrayList<>();

    private final SharedPreferences sharedPreferences;

    public QuickDrawModel(Callback callback,  SharedPreferences sharedPreferences) {
        super(callback);

        // Rows keep the order of the favorites list.
        setSortType(FileModelCollection.SortType.None);

        this.sharedPreferences = sharedPreferences;

        populateFavorites();
    }

    @Override
    public void setCurrentDirectory(File node) {}

    @Override
    public FileModel getDirectory() {
        return null;
    }

    public void updateFavorites(){
        clearNodes();

        // Unresolvable favorites are collected and removed after the loop, since removing from the
        // list while iterating it would throw ConcurrentModificationException.
        List<String> deletedFavorites = new ArrayList<>();

        for(String favorite : favorites){
            File node;

            if(favorite.equals(HOME_LINK)){
                node = File.createNodeFromUri(getHomeUriString());
            }else {
                node = File.createNodeFromUri(favorite);
            }
            if(node != null){
                addNode(node);
            }else{
                deletedFavorites.add(favorite);
            }
        }

        if(!deletedFavorites.isEmpty()) {
            favorites.removeAll(deletedFavorites);
            saveFavorites();
        }

        onNodesChanged();
    }

    public List<FileModel> addFavorites(List<File> files, Integer position){
        int newPosition;

        if(position == null){
            // A given position must lie between 0 and the list size; null appends.
            newPosition = favorites.size();
        }else{
            newPosition = position;
        }

        boolean didChange = false;
        List<FileModel> added = new ArrayList<>();

        for(File file : files){
            String possibleFavorite = getFavoriteUri(file);

            if(!favorites.contains(possibleFavorite)){
                // Every new favorite goes in at the same index, so later ones land in front:
                // adding A then B at 0 gives B, A. Duplicates by normalized URI, and the home
                // directory while the home link stands for it, are skipped.
                favorites.add(newPosition, possibleFavorite);
                FileModel fileModel = addNode(file);
                added.add(fileModel);
                didChange = true;
            }
        }

        if(didChange) {
            saveFavorites();
            onNodesChanged();
        }

        return added;
    }

    private void saveFavorites(){
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("favorite_paths_preference", new JSONArray(favorites).toString());
        // The flag records that the list has been written once, so an emptied list is not refilled
        // with defaults on the next start.
        editor.putBoolean("favorites_saved", true);

        editor.commit();
    }

    public void removeFavorites(List<File> nodes){
        for(File node : nodes) {
            String uri = UriUtils.getNormalizedUri(node.getUriString());

            if (favorites.contains(uri)) {
                favorites.remove(uri);
            }

            // Removing the home directory also drops the home link that stands for it.
            if(uri.equals(getHomeUriString()) && favorites.contains(HOME_LINK)){
                favorites.remove(HOME_LINK);
            }
        }
        saveFavorites();
        updateFavorites();
    }

    public void changePosition(List<File> nodes, Integer position){
        int newPosition;

        if(position == null){
            newPosition = favorites.size();
        }else{
            newPosition = position;
        }

        for(File node : nodes){
            String path = getFavoriteUri(node);

            if(favorites.contains(path)) {
                int oldPosition = favorites.indexOf(path);
                if(oldPosition != newPosition){
                    // Removing the old entry shifts later ones down by one, hence newPosition - 1
                    // when moving forward. Moving A in [A, B, C, D] to 3 gives [B, C, A, D].
                    favorites.remove(oldPosition);
                    if(newPosition < oldPosition){
                        favorites.add(newPosition, path);
                    }else {
                        favorites.add(newPosition - 1, path);
                    }
                }
            }
        }

        saveFavorites();
        updateFavorites();
    }

    protected String getHomeUriString(){
        // Built and normalized as node URIs are, so it compares equal to the home directory's
        // normalized URI: "/sdcard" gives "file:/sdcard", "/My Files" gives "file:/My%20Files".
        return UriUtils.getNormalizedUri(new java.io.File(getHomePath()).toURI().toString());
    }

    /**
     * The entry that stands for the node in the favorites: the home link for the home directory
     * while the list holds it, otherwise the node's normalized URI.
     */
    private String getFavoriteUri(File node){
        String uri = UriUtils.getNormalizedUri(node.getUriString());

        return uri.equals(getHomeUriString()) && favorites.contains(HOME_LINK) ? HOME_LINK : uri;
    }

    @Override
    protected FileModel createFileModelFromFile(File node) {
        FileModel model = new FileModel(node);

        if(UriUtils.getNormalizedUri(node.getUriString()).equals(getHomeUriString())){
            model.setSpecialType(FileModel.SpecialType.Home);
        }

        return model;
    }

    /**************************************************************************************************
     Favorites
     **************************************************************************************************/

    private void populateFavorites(){
        favorites.addAll(getSavedPaths());

        // If we have never saved favorites, then this is fresh install or possible app data reset
        if(favorites.isEmpty() && !isFavoritesSaved()){
            // Defaults
            favorites.addAll(getDefaultUris());
        }

        // If we have not saved our initial favorites yet, then this is probably the first run.
        if(!isFavoritesSaved()) {
            // On first run the list, whether loaded or defaulted, is normalized once and saved,
            // which also sets the saved flag.
            normalizeFavorites();
            saveFavorites();
        }
    }

    private void normalizeFavorites(){
        for(int i = 0; i < favorites.size(); i++){
            String favorite = favorites.get(i);

            onNodesChanged();

            favorites.set(i, UriUtils.getNormalizedUri(favorite));
        }
    }

    private boolean isFavoritesSaved(){
        return sharedPreferences.getBoolean("favorites_saved", false);
    }

    private List<String> getDefaultUris(){
        // File.toURI yields a file: URI with a trailing slash when the directory exists, so these
        // are normalized before being saved.
        return Arrays.asList(
                HOME_LINK,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toURI().toString(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).toURI().toString(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toURI().toString(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).toURI().toString(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toURI().toString(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toURI().toString()
        );
    }

    private List<String> getSavedPaths() {
        List<String> savedPaths = new ArrayList<>();

        boolean contains = sharedPreferences
                .contains("favorite_paths_preference");

        // A stored value that is not a JSON array yields an empty list. Loaded entries are
        // normalized.
        try {
            if(contains) {
                JSONArray jsArray = new JSONArray(
                        sharedPreferences.getString("favorite_paths_preference", "")
                );

                for (int i = 0; i < jsArray.length(); i++) {
                    savedPaths.add(UriUtils.getNormalizedUri(jsArray.get(i).toString()));
                }
            }
        } catch (JSONException e) {}

        return savedPaths;
    }
}
