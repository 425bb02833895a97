package com.garlevia.filewrangler.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 *  {@link PausableHandler} is an implementation of Android {@link Handler}, with the added option
 *  to pause/resume execution so that one can better control the order of messages passed down to
 *  the attached {@link Callback}
 */
public class PausableHandler extends Handler {

    private boolean isPaused = false;
    private final Vector<Message> messages = new Vector<Message>();

    /**
     * Weak, so this handler does not keep the callback alive; once it is collected, messages are
     * dropped unprocessed.
     */
    private final WeakReference<Callback> callback;

    public PausableHandler() {
        callback = null;
    }

    public PausableHandler(Callback callback) {
        this.callback = new WeakReference<Callback>(callback);
    }

    /**
     * Resume the execution and resend all the stored messages in the order they were received.
     */
    public final void resume() {
        isPaused = false;

        while (messages.size() > 0) {
            // Taking from the head keeps arrival order. Resent messages go back through the queue,
            // so if pause() is called before they arrive they are stored again.
            Message msg = messages.remove(0);
            sendMessage(msg);
        }
    }

    /**
     * Pause the processing of all messages.
     */
    public final void pause() {
        isPaused = true;
    }

    @Override
    final public void handleMessage(Message msg) {
        if ( isPaused ) {
            if ( onStoreMessage(msg) ) {
                // The looper recycles msg once handleMessage returns, so a copy is stored rather
                // than the original.
                Message msgCopy = new Message();
                msgCopy.copyFrom(msg);
                messages.add(msgCopy);
            }
        }
        else {
            processMessage(msg);
        }
    }

    /**
     * Process a message, this is done by invoking the attached callback.
     * @param msg
     *      the message to process.
     */
    public void processMessage(Message msg) {
        // Only call the callback if we have one available.
        if ( callback != null && callback.get() != null ) {
            callback.get().handleMessage(msg);
        }
    }

    /**
     * Determines if a message should be stored or not.
     * @param msg
     *      the message to store or not.
     * @return
     *      true  - store the message.
     *      false - discard the message.
     */
    public boolean onStoreMessage(Message msg) {
        // Without a live callback every paused message is kept.
        return callback != null && callback.get() != null
            ? callback.get().onStoreMessage(msg)
            : true;
    }

    public interface Callback {

        /**
         * Process a message, this is done by invoking the attached callback.
         * @param msg
         *      the message to process.
         */
        void handleMessage(Message msg);

        /**
         * Determines if a message should be stored or not.
         * @param msg
         *      the message to store or not.
         * @return
         *      true  - store the message.
         *      false - discard the message.
         */
        boolean onStoreMessage(Message msg);

    }
}
