package com.brirotro.edu.utils;

/**
 * The school's settings from the server, kept for the life of the app process. They are set
 * where the school's information is loaded.
 */
public class AppSettings {
    private static AppSettings instance;

    /**
     * Days left in the subscription; 0 or less means it has run out.
     */
    private int daysUntilExpiry = 0;

    /**
     * 0 when the school cannot send SMS with its announcements.
     */
    private int smsStatus = 0;

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public int getDaysUntilExpiry() {
        return daysUntilExpiry;
    }

    public void setDaysUntilExpiry(int daysUntilExpiry) {
        this.daysUntilExpiry = daysUntilExpiry;
    }

    public int getSmsStatus() {
        return smsStatus;
    }

    public void setSmsStatus(int smsStatus) {
        this.smsStatus = smsStatus;
    }
}
