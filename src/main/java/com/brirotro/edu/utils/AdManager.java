package com.brirotro.edu.utils;

/**
 * When the full-screen ad was last shown and how long to wait before the next one, kept for the
 * life of the app process.
 */
public class AdManager {
    private static AdManager instance;

    /**
     * Milliseconds between two ads; -1 never shows one, -2 shows one every time. Until the
     * server's setting arrives it is 0, so the first check loads an ad.
     */
    private long idleDuration = 0;

    /**
     * When the last ad closed, in milliseconds since the epoch; -1 means none has been shown.
     */
    private long lastShown = -1;

    private boolean appStarted = false;

    private long appStartTime = 0;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public long getIdleDuration() {
        return idleDuration;
    }

    public void setIdleDuration(long idleDuration) {
        this.idleDuration = idleDuration;
    }

    public long getLastShown() {
        return lastShown;
    }

    public void setLastShown(long lastShown) {
        this.lastShown = lastShown;
    }

    public boolean isAppStarted() {
        return appStarted;
    }

    public void setAppStarted(boolean appStarted) {
        this.appStarted = appStarted;
    }

    public void setAppStartTime(long appStartTime) {
        this.appStartTime = appStartTime;
    }
}
