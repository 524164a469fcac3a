package com.brirotro.edu.beans;

public class StaffLeave {

    /**
     * One day of a staff leave. halfDay: 0 full day, 1 first half, 2 second half. status:
     * 0 pending, 1 rejected, 2 confirmed, 3 cancelled.
     */
    public static class LeaveDay {
        public String date;
        public int halfDay;
        public int status;
        public boolean cancellable;
    }
}
