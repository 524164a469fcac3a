package com.brirotro.edu.beans;

public class StaffLeaveData {

    /**
     * One staff leave application, parsed by Gson from the leave list; the counts are days in
     * each status.
     */
    public static class LeaveBean {
        public String id;
        public String userId;
        public String title;
        public String username;
        public String startDate;
        public String endDate;
        public float days;
        public String leaveType;
        public String notes;
        public String appliedOn;
        public float pendingCount;
        public float confirmedCount;
        public float rejectedCount;
        public float cancelledCount;
    }
}
