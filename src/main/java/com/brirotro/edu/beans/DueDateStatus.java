/*
 * Summarises dated entries against today. The constructor parses details as a JSON array of
 * objects whose "date" is dd/MM/yyyy and finds the earliest and latest of them. It then sets
 * dateStatus to 1, 0 or -1 as today falls before, within or after that span.
 */
package com.brirotro.edu.beans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.brirotro.edu.utils.CommonUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DueDateStatus {
    public int examId;
    public String name;
    public String stdDiv;

    /**
     * -2 means no result. It survives an empty array, a null today and any JSONException or
     * ParseException, since each of these exits before any assignment.
     */
    public int dateStatus = -2;

    public String details;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    public String getDetails() {
        return details;
    }

    public void onJsonReceived(String json) {}

    public DueDateStatus() {
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getName() {
        return name;
    }

    public void setStdDiv(String stdDiv) {
        this.stdDiv = stdDiv;
    }

    public int getDateStatus() {
        return dateStatus;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getExamId() {
        return examId;
    }

    public void setExamId(int examId) {
        this.examId = examId;
    }

    public DueDateStatus(String name, String stdDiv, int examId, String details) {
        this.name = name;
        this.stdDiv = stdDiv;
        this.examId = examId;
        this.details = details;

        try {
            JSONArray jArr = new JSONArray(details);
            if (jArr.length() == 0) return;

            Date today = CommonUtils.getTodayDate();
            if (today == null) return;

            long max = 0, min = 0;
            min = dateFormat.parse(((JSONObject) jArr.get(0)).getString("date")).getTime();
            for (int i = 0; i < jArr.length(); i++) {
                long dateMs = dateFormat.parse(((JSONObject) jArr.get(i)).getString("date")).getTime();
                if (dateMs > max)
                    max = dateMs;

                if (dateMs < min)
                    min = dateMs;
            }

            // When every entry has the same date, Date.compareTo gives 1 if that date is after
            // today, -1 if it is before, and 0 only at the exact same instant.
            if (max == min) {
                dateStatus = (new Date(max)).compareTo(today);
            } else {
                // With dates on the 5th and 10th and today the 7th, today is neither before min
                // nor after max, so the status is 0.
                if (today.before(new Date(min))) {
                    dateStatus = 1;
                } else if (today.after(new Date(max))) {
                    dateStatus = -1;
                } else {
                    dateStatus = 0;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
