package com.brirotro.edu.beans;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * The signed-in account, one row of the "users" table. userType is the stored user_type:
 * "staff" is a school admin, "faculty" a teacher, then "parent" and "student".
 * childrenJson holds the stored access rights JSON (module name to view/add/edit/delete/all).
 */
public class UserInfo {

    public String token;
    public String userId;
    public String displayName;
    public String userType;
    public String attendanceType;
    public String schoolId;
    public String schoolCode;
    public String schoolName;
    public String logoUrl;
    public boolean logoEnable;
    public String childrenJson;
    public boolean showRemoveAdsOption;

    public UserInfo(String token, String masterUid, String name, String type, String attendanceType,
                    String schoolId, String schoolCode, String schoolName, String logoUrl,
                    boolean logoEnable, String accessRights, boolean showRemoveAdsOption) {
        this.token = token;
        this.userId = masterUid;
        this.displayName = name;
        this.userType = type;
        this.attendanceType = attendanceType;
        this.schoolId = schoolId;
        this.schoolCode = schoolCode;
        this.schoolName = schoolName;
        this.logoUrl = logoUrl;
        this.logoEnable = logoEnable;
        this.childrenJson = accessRights;
        this.showRemoveAdsOption = showRemoveAdsOption;
    }

    public boolean isAdmin() {
        return "staff".equalsIgnoreCase(userType);
    }

    public boolean isTeacher() {
        return "faculty".equalsIgnoreCase(userType);
    }

    /**
     * Any school employee: admin ("staff") or teacher ("faculty").
     */
    public boolean isStaff() {
        return isAdmin() || isTeacher();
    }

    public boolean isParent() {
        return "parent".equalsIgnoreCase(userType);
    }

    public boolean isStudent() {
        return "student".equalsIgnoreCase(userType);
    }

    /**
     * The assignment rights allow neither adding, editing nor deleting.
     */
    public boolean isReadOnly() {
        ModulePermissions.Permission p = rights().assignment;
        return p.canAdd == 0 && p.canEdit == 0 && p.canDelete == 0;
    }

    public boolean hasDeleteAccess() {
        return rights().assignment.canDelete == 1;
    }

    public boolean hasFullAccess() {
        return rights().assignment.canAccessAll == 1;
    }

    /**
     * An empty rights JSON grants nothing.
     */
    private ModulePermissions rights() {
        ModulePermissions p = TextUtils.isEmpty(childrenJson) ? null : new Gson().fromJson(childrenJson, ModulePermissions.class);
        return p == null ? new ModulePermissions() : p;
    }
}
