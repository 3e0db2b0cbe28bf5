/*
 * Creates, sleeps on, and stops background Handler threads. createSupportHandler starts a daemon
 * HandlerThread named "support", at background priority by default, and returns a Handler bound to
 * its looper. destorySupportHandler quits that looper, which ends the thread.
 */
package com.miletec.carcloud.ui;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

class ThreadHelper {
    public static Handler createSupportHandler() {
        return createSupportHandler(Process.THREAD_PRIORITY_BACKGROUND);
    }

    public static Handler createSupportHandler(int priority) {
        HandlerThread handlerThread = new HandlerThread("support", priority);
        handlerThread.setDaemon(true);
        handlerThread.start();
        // getLooper blocks until the started thread has prepared its looper, so the returned
        // Handler can post at once.
        Looper looper = handlerThread.getLooper();
        Handler handler = new Handler(looper);
        return handler;
    }

    public static void sleep(long mili) {
        // A zero or negative delay returns at once, and an interrupted sleep is only logged.
        if (mili > 0) {
            try {
                Thread.sleep(mili);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void destorySupportHandler(Handler handler) {
        if (handler == null) return;
        try {
            handler.getLooper().quit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
