/*
 * Broadcasts messages to registered listeners through one shared instance for the whole process.
 * Callers register with addHandleListener. sendMessage then wraps what and obj in a Message and
 * schedules one delivery task, either on the main looper or on a single worker thread. When the
 * task runs, it takes a snapshot of the listener list under its lock and calls each listener in
 * registration order. The listener list is the only shared state, and every access to it holds its
 * monitor.
 */
package com.zenbeno.androidcore;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Hands messages to every registered listener, on the main thread or on a background thread of
 * its own.
 */
public class HandlerHelper {

    /**
     * Called once per message for each listener registered when delivery runs; the flag tells
     * whether the caller is the main thread.
     */
    public interface HandlerListener {
        void handleMessage(Message msg, boolean isHandleByUIThread);
    }

    private static HandlerHelper mInstance = new HandlerHelper();

    /**
     * Guarded by its own monitor, because the main thread, the worker and callers can all reach
     * it.
     */
    private final List<HandlerListener> mListeners = new ArrayList<HandlerListener>();
    /**
     * A single thread, so background deliveries never overlap and run in order of their due time.
     */
    private final ScheduledExecutorService mWorker = Executors.newSingleThreadScheduledExecutor();

    public static HandlerHelper getInstance() {
        return mInstance;
    }

    private HandlerHelper() {
    }

    /**
     * A listener already registered is not added twice.
     */
    public void addHandleListener(HandlerListener listener) {
        synchronized (mListeners) {
            // contains uses equals, so a listener equal to one already present is skipped.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeHandleListener(HandlerListener listener) {
        synchronized (mListeners) {
            // Removing an absent listener does nothing, and a delivery that has already taken its
            // snapshot still calls the removed listener.
            mListeners.remove(listener);
        }
    }

    /**
     * Delivers the message after the delay to the listeners registered at that time, on the main
     * thread when uiThread is true, else on this helper's own thread.
     */
    public void sendMessage(final boolean uiThread, int delayMillis, int what, Object obj) {
        // One Message object goes to every listener, so a listener that changes it changes what
        // later listeners see.
        final Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                List<HandlerListener> listeners;
                // A copy, so a listener may remove itself while handling.
                synchronized (mListeners) {
                    listeners = new ArrayList<HandlerListener>(mListeners);
                }
                for (HandlerListener listener : listeners) {
                    // A listener that throws stops the listeners after it from getting this
                    // message.
                    listener.handleMessage(msg, uiThread);
                }
            }
        };
        if (uiThread) {
            // A new Handler is bound to the main looper on each call, so sendMessage works from
            // any thread.
            new Handler(Looper.getMainLooper()).postDelayed(deliver, delayMillis);
        } else {
            // Runs on the worker after delayMillis; ScheduledExecutorService treats a zero or
            // negative delay as immediate.
            mWorker.schedule(deliver, delayMillis, TimeUnit.MILLISECONDS);
        }
    }
}
