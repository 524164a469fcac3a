package com.brirotro.edu.activity;

import api.ApiClient;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * A student's view of one placement company and its job description: the staff screen with the
 * same extras ("id", "title", "fromPush") and layout, loaded from the student details endpoint.
 */
public class CompanyDetailStudentActivity extends CompanyDetailStaffActivity {

    @Override
    Call<ResponseBody> requestCompanyDetails(String id) {
        return ApiClient.getInstance().getService().fetchCompanyDetailsForStudent(userData.token, id);
    }
}
