package com.brirotro.edu.activity;

/**
 * Add or edit an announcement. The compose screen for selected users already reads every extra
 * this screen is started with (announcementId, announcementDateTime, announcementTitle,
 * announcementDetail, attachments) and returns RESULT_OK once the announcement is published, so
 * this screen is that one under the name its callers use.
 */
public class AddAnnouncementActivity extends AddAnnouncementForSelectedUserActivity {
}
