/*
 * Stands in for FileObserver under Robolectric and maps java.nio watch events onto the observer's
 * callback. startWatching registers the watched folder, or the folder of the watched file, with
 * one static watch service, and files the observer under the returned key. One daemon thread takes
 * each signalled key, copies that key's observers under the lock and calls deliver on each.
 * deliver turns the event kind into FileObserver flags and filters them by mask. stopWatching
 * unfiles the observer and cancels the key once no observer needs it; the watchers map's lock
 * guards all shared state.
 */
package com.garlevia.filewrangler;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import android.os.FileObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part: file observers that share one watch service, as the platform's share one
 * inotify instance. Robolectric's own gives each observer an instance of its own, so a folder of a
 * few hundred entries, each watched by the app, ran out of the machine's inotify instances.
 * Watches the folder of a watched file; events on a watched file come with a null path.
 */
@Implements(FileObserver.class)
public class ShadowSharedFileObserver {
    private static WatchService service;
    /**
     * Observers are grouped by key. Registering a folder that the service already watches returns
     * its existing key, so several observers share one list.
     */
    private static final Map<WatchKey, List<ShadowSharedFileObserver>> watchers = new HashMap<>();

    @RealObject private FileObserver realObserver;
    private File file;
    private int mask;
    private WatchKey key;
    private boolean watchesFolder;

    @Implementation
    protected void __constructor__(String path, int mask) {
        file = new File(path);
        this.mask = mask;
    }

    @Implementation
    protected void startWatching() throws IOException {
        synchronized (watchers) {
            // A second start is ignored. So is a missing path, which gets no events until
            // startWatching is called again after the path exists.
            if (key != null || !file.exists())
                return;
            if (service == null) {
                service = FileSystems.getDefault().newWatchService();
                // Created together with the service, once. It is a daemon thread, so it never
                // keeps the test JVM alive.
                Thread thread = new Thread(ShadowSharedFileObserver::deliverEvents, "FileObserver");
                thread.setDaemon(true);
                thread.start();
            }
            watchesFolder = file.isDirectory();
            Path folder = (watchesFolder ? file : file.getParentFile()).toPath();
            // Only create, delete and modify are requested, and these are exactly the kinds
            // deliver maps.
            key = folder.register(service, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
            watchers.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
        }
    }

    @Implementation
    protected void stopWatching() {
        synchronized (watchers) {
            List<ShadowSharedFileObserver> observers = key == null ? null : watchers.get(key);
            // The key is cancelled only when its last observer leaves, because other observers of
            // the same folder still need it.
            if (observers != null && observers.remove(this) && observers.isEmpty()) {
                watchers.remove(key);
                key.cancel();
            }
            // Cleared in every case, so a later startWatching can register again.
            key = null;
        }
    }

    private static void deliverEvents() {
        while (true) {
            WatchKey watchKey;
            try {
                watchKey = service.take();
            } catch (InterruptedException e) {
                return;
            }
            for (WatchEvent<?> event : watchKey.pollEvents()) {
                // Overflow events carry no path and are skipped.
                if (!(event.context() instanceof Path))
                    continue;
                String name = event.context().toString();
                List<ShadowSharedFileObserver> observers;
                synchronized (watchers) {
                    List<ShadowSharedFileObserver> all = watchers.get(watchKey);
                    // Copied under the lock and delivered outside it. An onEvent that starts or
                    // stops watching then cannot change the list being walked, and other threads
                    // are not held up while it runs.
                    observers = all == null ? new ArrayList<>() : new ArrayList<>(all);
                }
                for (ShadowSharedFileObserver observer : observers)
                    observer.deliver(event.kind(), name);
            }
            // Without reset, the key is never queued again and its folder goes silent.
            watchKey.reset();
        }
    }

    private void deliver(WatchEvent.Kind<?> kind, String name) {
        int event;
        String path = null;
        if (watchesFolder) {
            path = name;
            event = kind == ENTRY_CREATE ? FileObserver.CREATE : kind == ENTRY_DELETE ? FileObserver.DELETE : FileObserver.MODIFY;
        } else if (name.equals(file.getName()) && kind != ENTRY_CREATE) {
            event = kind == ENTRY_DELETE ? FileObserver.DELETE_SELF : FileObserver.MODIFY;
        } else {
            return;
        }
        // onEvent runs on the watcher thread, not on the main looper.
        if ((mask & event) != 0)
            realObserver.onEvent(event, path);
    }
}
