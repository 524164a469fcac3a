/*
 * Declares the HTTP endpoints of a remote API for attendance, leave, fees, announcements, quizzes,
 * timetables, transport routes and related records. Retrofit turns each abstract method into one
 * request whose method, path, query string, headers and body come from the annotations and the
 * arguments. Every path starts with the absolute prefix /V2.16.1 and already carries app=true in
 * its query, so any @Query argument is appended after it with an ampersand. Most calls send a
 * session token in the AUTH header, a handful send none, and every method returns the raw
 * ResponseBody, so the caller parses the reply.
 */
package api;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The interface holds no state. Retrofit.create builds its implementation, and each returned Call
 * runs once through execute() or enqueue(), so a retry needs clone(). The reply body is a one-shot
 * stream that must be read or closed. Because each path begins with a slash, Retrofit resolves it
 * against the host of the base URL and drops any path the base URL has. Several methods build the
 * very same request, and others share an endpoint and differ only in which query keys they send.
 */
public interface SchoolApiService {

    /**
     * POSTs a caller-built body to holidays. fetchHolidays reads the same collection with GET, and
     * updateHoliday and deleteHoliday address one entry through holidays/{holiday_id}, so the HTTP
     * method alone separates create from list.
     */
    @POST("/V2.16.1/holidays?app=true")
    Call<ResponseBody> requestHolidays(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/resultBystudentid?app=true")
    Call<ResponseBody> fetchResultByStudentId(@Header("AUTH") String auth, @Query("user_id") String userId);

    @POST("/V2.16.1/updateQuizClass?app=true")
    Call<ResponseBody> updateQuizClass(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/getannouncemendetailbyid?app=true")
    Call<ResponseBody> fetchAnnouncementDetail(@Header("AUTH") String auth, @Query("id") String id);

    /**
     * Declares exactly the same POST to staffleave as saveStaffLeave further down, with the same
     * parameters, so the two produce the same request.
     */
    @POST("/V2.16.1/staffleave?app=true")
    Call<ResponseBody> createStaffLeave(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * Sends an id query to suggestions. fetchAllSuggestions issues the same GET without it, and
     * postSuggestion writes to the same path with POST.
     */
    @GET("/V2.16.1/suggestions?app=true")
    Call<ResponseBody> fetchSuggestion(@Header("AUTH") String auth, @Query("id") String id);

    @POST("/V2.16.1/getSyllabusFacultyList?app=true")
    Call<ResponseBody> fetchSyllabusFacultyList(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * Sends android_version_code together with the AUTH token. checkAndroidVersion sends the same
     * query key to a different path with no token at all.
     */
    @GET("/V2.16.1/getschoolinfo?app=true")
    Call<ResponseBody> fetchSchoolInfo(@Header("AUTH") String auth, @Query("android_version_code") String code);

    @POST("/V2.16.1/todo?app=true")
    Call<ResponseBody> createTodo(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/notificationRead?app=true")
    Call<ResponseBody> markNotificationRead(@Header("AUTH") String auth, @Query("id") String id);

    @POST("/V2.16.1/reply?app=true")
    Call<ResponseBody> sendReply(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * The id argument fills the {user_id} segment after Retrofit percent-encodes it. For example,
     * id "15" gives /V2.16.1/getstudentfeesinstallmentsapi/15?app=true. A null path argument makes
     * Retrofit throw instead of building the request.
     */
    @GET("/V2.16.1/getstudentfeesinstallmentsapi/{user_id}?app=true")
    Call<ResponseBody> fetchStudentFeeInstallments(@Header("AUTH") String auth, @Path("user_id") String id);

    @POST("/V2.16.1/leavedetailstatusapi?app=true")
    Call<ResponseBody> fetchLeaveDetailStatus(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * This is the first of several GETs on studentsearch. Each sends only the keys its own
     * parameters name: user_id here, and elsewhere standard, division, first_name or parent_id.
     * searchStudentByUserId builds the identical request.
     */
    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> searchStudents(@Header("AUTH") String auth, @Query("user_id") String userId);

    @POST("/V2.16.1/leavetype?app=true")
    Call<ResponseBody> fetchLeaveTypes(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * Even logout sends the current token in AUTH along with a body, so it needs the same token as
     * the other authenticated calls.
     */
    @POST("/V2.16.1/logout?app=true")
    Call<ResponseBody> logout(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/announcementmultiple?app=true")
    Call<ResponseBody> postAnnouncementsMultiple(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/ddType?app=true")
    Call<ResponseBody> fetchDdTypes(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/getAssignmentSubjectList?app=true")
    Call<ResponseBody> fetchAssignmentSubjects(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * Identical to querySyllabusSubjects further down, since both POST a body to
     * getSyllabusSubjectList with only the AUTH header.
     */
    @POST("/V2.16.1/getSyllabusSubjectList?app=true")
    Call<ResponseBody> fetchSyllabusSubjects(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/staffleave?app=true")
    Call<ResponseBody> saveStaffLeave(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/updateadviewstate?app=true")
    Call<ResponseBody> updateAdViewState(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * postNotificationQuery declares the same POST to notification, so the two methods build
     * matching requests.
     */
    @POST("/V2.16.1/notification?app=true")
    Call<ResponseBody> postNotification(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/isAgree?app=true")
    Call<ResponseBody> checkAgreement(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/getAssignmentFacultyList?app=true")
    Call<ResponseBody> fetchAssignmentFacultyList(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/trash?app=true")
    Call<ResponseBody> moveToTrash(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/applyOrCancelJobApplicationApi?app=true")
    Call<ResponseBody> applyOrCancelJobApplication(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/attendance?app=true")
    Call<ResponseBody> submitAttendance(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/clickAd?app=true")
    Call<ResponseBody> recordAdClick(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/createWork?app=true")
    Call<ResponseBody> createWork(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/usersearch?app=true")
    Call<ResponseBody> searchUsers(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/updatetransactionstatus?app=true")
    Call<ResponseBody> updateTransactionStatus(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/getinstallmentsbyclass?app=true")
    Call<ResponseBody> fetchInstallmentsByClass(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * Takes no arguments, so the GET goes out with no AUTH header and with app=true as its only
     * query.
     */
    @GET("/V2.16.1/getSampleQuiz?app=true")
    Call<ResponseBody> fetchSampleQuiz();

    /**
     * Like smsLogin, smsLoginCode and saveInfo, this sends only a body and no AUTH header. These
     * are among the few requests that need no session token.
     */
    @POST("/V2.16.1/smsloginnewcode?app=true")
    Call<ResponseBody> smsLoginNewCode(@Body RequestBody body);

    @GET("/V2.16.1/getStaffCompanyApi?app=true")
    Call<ResponseBody> fetchStaffCompany(@Header("AUTH") String auth);

    /**
     * page_no is a primitive int, so Retrofit always appends it and passing null cannot drop it.
     * For example, pageNo 2 yields examinations?app=true&page_no=2. The same GET is also declared
     * with id, with standard, and with standard plus division.
     */
    @GET("/V2.16.1/examinations?app=true")
    Call<ResponseBody> fetchExaminations(@Header("AUTH") String auth, @Query("page_no") int pageNo);

    /**
     * Query pairs follow parameter order, so quizId 7 and pageNo 1 give
     * getQuizScore?app=true&quiz_id=7&page_no=1.
     */
    @GET("/V2.16.1/getQuizScore?app=true")
    Call<ResponseBody> fetchQuizScore(@Header("AUTH") String auth, @Query("quiz_id") int quizId, @Query("page_no") int pageNo);

    /**
     * The int albumID is rendered in decimal into {albumID} and the body is sent with PUT.
     * deleteAlbumCategory addresses the same path with DELETE and no body.
     */
    @PUT("/V2.16.1/category/{albumID}?app=true")
    Call<ResponseBody> updateAlbumCategory(@Header("AUTH") String auth, @Path("albumID") int albumID, @Body RequestBody body);

    @POST("/V2.16.1/updateStatus?app=true")
    Call<ResponseBody> updateStatus(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * The body goes in the POST while the page number rides in the URL. postQuestions hits
     * questionAPI with the body alone and no page_no.
     */
    @POST("/V2.16.1/questionAPI?app=true")
    Call<ResponseBody> postQuestionPage(@Header("AUTH") String auth, @Body RequestBody body, @Query("page_no") int pageNo);

    /**
     * Six methods post to studentFeedback. They differ only in whether page_no, stu_user_id, both
     * or neither follow app=true. Here both are sent, in that order, and a null stuUserId is
     * dropped while page_no always stays.
     */
    @POST("/V2.16.1/studentFeedback?app=true")
    Call<ResponseBody> postStudentFeedback(@Header("AUTH") String auth, @Body RequestBody body, @Query("page_no") int pageNo, @Query("stu_user_id") String stuUserId);

    @Multipart
    @POST("/V2.16.1/studentUpdateApi?app=true")
    Call<ResponseBody> updateStudentProfile(@Header("AUTH") String auth, @Part("user_id") RequestBody userId, @Part("email") RequestBody email, @Part("phone_no") RequestBody phoneNo, @Part("gender") RequestBody gender, @Part("address_line_1") RequestBody address, @Part("user_name") RequestBody userName, @Part MultipartBody.Part body);

    /**
     * Arguments bind by position to the parts action, date, type_id, student_ids and description,
     * followed by the file. addDdMessageWithChildren posts to the same path but sends user_id and
     * children_id instead of student_ids.
     */
    @Multipart
    @POST("/V2.16.1/ddMessageAdd?app=true")
    Call<ResponseBody> addDdMessage(@Header("AUTH") String auth, @Part("action") RequestBody action, @Part("date") RequestBody date, @Part("type_id") RequestBody typeId, @Part("student_ids") RequestBody studentIds, @Part("description") RequestBody description, @Part MultipartBody.Part body);

    /**
     * Sends a smaller set of profile fields than updateStudentProfile, with no gender or user_name
     * part, plus an optional file part.
     */
    @Multipart
    @POST("/V2.16.1/editprofile?app=true")
    Call<ResponseBody> editProfile(@Header("AUTH") String auth, @Part("user_id") RequestBody userId, @Part("phone_no") RequestBody phoneNo, @Part("email") RequestBody email, @Part("address_line_1") RequestBody address, @Part MultipartBody.Part body);

    /**
     * Multipart submission of subject, description and one file. fetchFeedback reads the same path
     * with GET.
     */
    @Multipart
    @POST("/V2.16.1/feedback?app=true")
    Call<ResponseBody> submitFeedback(@Header("AUTH") String auth, @Part("subject") RequestBody subject, @Part("description") RequestBody description, @Part MultipartBody.Part file);

    /**
     * The Transfer-Encoding header is fixed in the annotation and sent alongside the AUTH header
     * argument. uploadRawFile targets the same path without this static header and without the
     * upload_type part.
     */
    @Multipart
    @Headers({"Transfer-Encoding: chunked"})
    @POST("/V2.16.1/uploadfile?app=true")
    Call<ResponseBody> uploadFile(@Header("AUTH") String auth, @Part("upload_type") RequestBody uploadType, @Part MultipartBody.Part file);

    /**
     * sendStudentFeedback declares the same POST with the same three parameters, so either call
     * builds the same request.
     */
    @POST("/V2.16.1/studentFeedback?app=true")
    Call<ResponseBody> postFeedbackForStudent(@Header("AUTH") String auth, @Body RequestBody body, @Query("stu_user_id") String stuUserId);

    @Multipart
    @POST("/V2.16.1/uploadfile?app=true")
    Call<ResponseBody> uploadRawFile(@Header("AUTH") String auth, @Part MultipartBody.Part file);

    @GET("/V2.16.1/getCompanyDetailsStudentApi?app=true")
    Call<ResponseBody> fetchCompanyDetailsForStudent(@Header("AUTH") String auth, @Query("id") String id);

    /**
     * isapprove is a primitive int and is always appended. For example, leaveID "9" with isapprove
     * 1 produces approveleave/9?app=true&isapprove=1. cancelLeave uses the same path style with a
     * PUT.
     */
    @PUT("/V2.16.1/approveleave/{leaveID}?app=true")
    Call<ResponseBody> approveLeave(@Header("AUTH") String auth, @Path("leaveID") String leaveID, @Query("isapprove") int isapprove);

    /**
     * month and year are primitive ints and always sent. Nothing here constrains their range, so
     * the caller supplies whatever numbering the server expects.
     */
    @GET("/V2.16.1/getDailyAttendance?app=true")
    Call<ResponseBody> fetchDailyAttendance(@Header("AUTH") String auth, @Query("user_id") String userId, @Query("month") int month, @Query("year") int year);

    /**
     * The id fills the path and the body carries the rest of the change, sent with PUT.
     */
    @PUT("/V2.16.1/changePassword/{id}?app=true")
    Call<ResponseBody> changePassword(@Header("AUTH") String auth, @Path("id") String id, @Body RequestBody body);

    /**
     * Parameters run standard then division. fetchRollNumbers takes division first, so arguments
     * must follow each method's own order or the values land under the wrong keys.
     */
    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> searchStudentsByClass(@Header("AUTH") String auth, @Query("standard") String standard, @Query("division") String division);

    /**
     * Positional order is division, standard, attendance_date. fetchRollNumbersForPeriod builds
     * the same GET and adds period_id.
     */
    @GET("/V2.16.1/listRollno?app=true")
    Call<ResponseBody> fetchRollNumbers(@Header("AUTH") String auth, @Query("division") String division, @Query("standard") String standard, @Query("attendance_date") String date);

    @GET("/V2.16.1/listRollno?app=true")
    Call<ResponseBody> fetchRollNumbersForPeriod(@Header("AUTH") String auth, @Query("division") String division, @Query("standard") String standard, @Query("attendance_date") String date, @Query("period_id") String periodId);

    /**
     * for is a Java keyword, so the parameter is forType while the query key stays "for". Null
     * String filters are dropped, but page_no is always present.
     */
    @GET("/V2.16.1/getannouncementsearchad?app=true")
    Call<ResponseBody> searchAnnouncements(@Header("AUTH") String auth, @Query("title") String title, @Query("start_date") String startDate, @Query("end_date") String endDate, @Query("created_by") String createdBy, @Query("for") String forType, @Query("page_no") int pageNo);

    /**
     * The primitive boolean is always sent, as is_pickup=true or is_pickup=false.
     * fetchStudentRouteDetails uses the same path without that query.
     */
    @GET("/V2.16.1/routedetailsforstudent/{userID}?app=true")
    Call<ResponseBody> fetchRouteDetailsForStudent(@Header("AUTH") String auth, @Path("userID") String userID, @Query("is_pickup") boolean isPickup);

    /**
     * Sends no AUTH header, only an app_name header. The primitive staging flag always appears in
     * the query.
     */
    @POST("/V2.16.1/studentprospectsapi?app=true")
    Call<ResponseBody> postStudentProspects(@Header("app_name") String appName, @Query("staging") boolean staging, @Body RequestBody body);

    @POST("/V2.16.1/getSyllabusSubjectList?app=true")
    Call<ResponseBody> querySyllabusSubjects(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/smslogin?app=true")
    Call<ResponseBody> smsLogin(@Body RequestBody body);

    @POST("/V2.16.1/getAnnouncmentFacultyList?app=true")
    Call<ResponseBody> fetchAnnouncementFacultyList(@Header("AUTH") String auth);

    @GET("/V2.16.1/galleryimage?app=true")
    Call<ResponseBody> fetchGalleryImages(@Header("AUTH") String auth, @Query("cat_id") int catID);

    @POST("/V2.16.1/topicAPI?app=true")
    Call<ResponseBody> postTopics(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * postDdMessages declares the identical request, a body plus page_no posted to ddMessage.
     */
    @POST("/V2.16.1/ddMessage?app=true")
    Call<ResponseBody> queryDdMessages(@Header("AUTH") String auth, @Body RequestBody body, @Query("page_no") int pageNo);

    /**
     * One named category_id part and one self-describing image part. A null image is skipped, so
     * the request carries only the category.
     */
    @Multipart
    @POST("/V2.16.1/uploadgalleryimagesapi?app=true")
    Call<ResponseBody> uploadGalleryImages(@Header("AUTH") String auth, @Part("category_id") RequestBody categoryId, @Part MultipartBody.Part image);

    /**
     * Sends a student_id part. applyLeaveMultipart posts to the same applyleave path without it,
     * while applyLeave posts a plain body to the separate leaveapplyapi path.
     */
    @Multipart
    @POST("/V2.16.1/applyleave?app=true")
    Call<ResponseBody> submitLeaveApplicationBasic(@Header("AUTH") String auth, @Part("user_id") RequestBody userId, @Part("start_date") RequestBody startDate, @Part("end_date") RequestBody endDate, @Part("reason") RequestBody reason, @Part("comment") RequestBody comment, @Part("student_id") RequestBody studentId, @Part MultipartBody.Part attachment);

    @Multipart
    @POST("/V2.16.1/applyleave?app=true")
    Call<ResponseBody> applyLeaveMultipart(@Header("AUTH") String auth, @Part("user_id") RequestBody userId, @Part("start_date") RequestBody startDate, @Part("end_date") RequestBody endDate, @Part("reason") RequestBody reason, @Part("comment") RequestBody comment, @Part MultipartBody.Part attachment);

    @POST("/V2.16.1/studentFeedback?app=true")
    Call<ResponseBody> sendStudentFeedback(@Header("AUTH") String auth, @Body RequestBody body, @Query("stu_user_id") String stuUserId);

    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> searchStudentsByStandard(@Header("AUTH") String auth, @Query("standard") String standard);

    @PUT("/V2.16.1/holidays/{holiday_id}?app=true")
    Call<ResponseBody> updateHoliday(@Header("AUTH") String auth, @Path("holiday_id") String holidayId, @Body RequestBody body);

    /**
     * Filters attendances by student and date. fetchAttendanceById reads the same path by id, and
     * a null String for either key removes it from the URL.
     */
    @GET("/V2.16.1/attendances?app=true")
    Call<ResponseBody> fetchAttendances(@Header("AUTH") String auth, @Query("student_id") String studentId, @Query("attendance_date") String attendanceDate);

    /**
     * page is a String here, so unlike the int page_no elsewhere a null page is dropped from the
     * query.
     */
    @GET("/V2.16.1/announcementsseenuserreportsapp?app=true")
    Call<ResponseBody> fetchAnnouncementSeenReport(@Header("AUTH") String auth, @Query("announcement_id") String announcementId, @Query("role") String role, @Query("page") String page);

    /**
     * is_weekly is always sent as true or false. fetchStaffTimetableByDate hits ttForStaff with
     * only the date.
     */
    @GET("/V2.16.1/ttForStaff?app=true")
    Call<ResponseBody> fetchStaffTimetable(@Header("AUTH") String auth, @Query("date") String date, @Query("is_weekly") boolean isWeekly);

    /**
     * sendDdChat and postDdChatMessage declare the same POST to ddChat with the same parameters.
     */
    @POST("/V2.16.1/ddChat?app=true")
    Call<ResponseBody> postDdChat(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/saveinfo?app=true")
    Call<ResponseBody> saveInfo(@Body RequestBody body);

    @GET("/V2.16.1/getStaffListAPI?app=true")
    Call<ResponseBody> fetchStaffList(@Header("AUTH") String auth);

    @GET("/V2.16.1/getnotificationinfinitead?app=true")
    Call<ResponseBody> fetchNotifications(@Header("AUTH") String auth, @Query("page_no") int pageNo);

    @POST("/V2.16.1/updatepickuppointid?app=true")
    Call<ResponseBody> updatePickupPoint(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/getSyllabusDetailsListAPI?app=true")
    Call<ResponseBody> fetchSyllabusDetails(@Header("AUTH") String auth, @Body RequestBody body, @Query("page_no") int pageNo);

    /**
     * Parts bind in this order: action, user_id, date, type_id, description, children_id, then the
     * file. Swapping two String-backed arguments would still compile but would send each value
     * under the other name.
     */
    @Multipart
    @POST("/V2.16.1/ddMessageAdd?app=true")
    Call<ResponseBody> addDdMessageWithChildren(@Header("AUTH") String auth, @Part("action") RequestBody action, @Part("user_id") RequestBody userId, @Part("date") RequestBody date, @Part("type_id") RequestBody typeId, @Part("description") RequestBody description, @Part("children_id") RequestBody childrenId, @Part MultipartBody.Part body);

    /**
     * parentId is percent-encoded into the path and must not be null.
     */
    @GET("/V2.16.1/studentlist/{parent_id}?app=true")
    Call<ResponseBody> fetchStudentListByParent(@Header("AUTH") String auth, @Path("parent_id") String parentId);

    /**
     * homework_id fills the path and the changes travel in the PUT body.
     */
    @PUT("/V2.16.1/updateWork/{homework_id}?app=true")
    Call<ResponseBody> updateWork(@Header("AUTH") String auth, @Path("homework_id") String homeworkId, @Body RequestBody body);

    @GET("/V2.16.1/leavelistingapp?app=true")
    Call<ResponseBody> fetchLeaveListingByStandard(@Header("AUTH") String auth, @Query("standard") String standard, @Query("division") String division);

    @GET("/V2.16.1/result?app=true")
    Call<ResponseBody> fetchResult(@Header("AUTH") String auth, @Query("user_id") String userId, @Query("user_type") String userType, @Query("id") String id);

    @POST("/V2.16.1/munimjiStudentRenewalDetails?app=true")
    Call<ResponseBody> fetchStudentRenewalDetails(@Header("AUTH") String auth, @Header("app_name") String appName, @Query("staging") boolean staging);

    @POST("/V2.16.1/questionAPI?app=true")
    Call<ResponseBody> postQuestions(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/smslogincode?app=true")
    Call<ResponseBody> smsLoginCode(@Body RequestBody body);

    /**
     * Lists holidays with no query beyond app=true.
     */
    @GET("/V2.16.1/holidays?app=true")
    Call<ResponseBody> fetchHolidays(@Header("AUTH") String auth);

    @DELETE("/V2.16.1/category/{albumID}?app=true")
    Call<ResponseBody> deleteAlbumCategory(@Header("AUTH") String auth, @Path("albumID") int albumID);

    @POST("/V2.16.1/quesforapp?app=true")
    Call<ResponseBody> postQuestionsForApp(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/contentdetails?app=true")
    Call<ResponseBody> postContentDetails(@Header("AUTH") String auth, @Body RequestBody body, @Query("page_no") int pageNo);

    /**
     * A DELETE with the quiz id in the path and no body.
     */
    @DELETE("/V2.16.1/deletequiz/{id}?app=true")
    Call<ResponseBody> deleteQuiz(@Header("AUTH") String auth, @Path("id") String id);

    @PUT("/V2.16.1/announcements/{announcement_id}?app=true")
    Call<ResponseBody> updateAnnouncement(@Header("AUTH") String auth, @Path("announcement_id") String announcementId, @Body RequestBody body);

    /**
     * Both path segments come from arguments, so userType chooses the resource under /V2.16.1. For
     * example, userType "x" and userId "3" request /V2.16.1/x/3?app=true.
     */
    @GET("/V2.16.1/{user_type}/{user_id}?app=true")
    Call<ResponseBody> fetchUserByType(@Header("AUTH") String auth, @Path("user_type") String userType, @Path("user_id") String userId);

    @GET("/V2.16.1/periodInfo?app=true")
    Call<ResponseBody> fetchPeriodInfo(@Header("AUTH") String auth, @Query("standard") String standard, @Query("division") String division, @Query("date") String date);

    /**
     * Deletion goes through POST with a body rather than DELETE, so the identifiers travel in the
     * body.
     */
    @POST("/V2.16.1/deleteAnnouncementsAPI?app=true")
    Call<ResponseBody> deleteAnnouncements(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/feedback?app=true")
    Call<ResponseBody> fetchFeedback(@Header("AUTH") String auth);

    @POST("/V2.16.1/suggestions?app=true")
    Call<ResponseBody> postSuggestion(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * parent_id is a primitive int and always sent, so no overload here lists categories without
     * it.
     */
    @GET("/V2.16.1/category?app=true")
    Call<ResponseBody> fetchCategories(@Header("AUTH") String auth, @Query("parent_id") int parentId);

    @GET("/V2.16.1/examinations?app=true")
    Call<ResponseBody> fetchExamination(@Header("AUTH") String auth, @Query("id") String id);

    /**
     * Takes AUTH then app_name as header arguments, matching the order in
     * fetchStudentRenewalDetails.
     */
    @POST("/V2.16.1/munimjiStudentRenewalDetailsUpdate?app=true")
    Call<ResponseBody> updateStudentRenewalDetails(@Header("AUTH") String auth, @Header("app_name") String appName, @Body RequestBody body);

    @GET("/V2.16.1/ttForApp/{student_id}?app=true")
    Call<ResponseBody> fetchAppTimetable(@Header("AUTH") String auth, @Path("student_id") String studentId, @Query("date") String date);

    /**
     * Like the announcement seen report, page is a String that is dropped when null.
     */
    @GET("/V2.16.1/homeworkseenuserreportsapp?app=true")
    Call<ResponseBody> fetchHomeworkSeenReport(@Header("AUTH") String auth, @Query("homework_id") String homeworkId, @Query("role") String role, @Query("page") String page);

    @POST("/V2.16.1/getSyllabusListAPI?app=true")
    Call<ResponseBody> fetchSyllabusList(@Header("AUTH") String auth, @Body RequestBody body, @Query("page_no") int pageNo);

    @POST("/V2.16.1/notificationduedatemiss?app=true")
    Call<ResponseBody> postDueDateMissNotification(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/leavelistingapp?app=true")
    Call<ResponseBody> fetchLeaveListing(@Header("AUTH") String auth);

    @POST("/V2.16.1/announcementsingle?app=true")
    Call<ResponseBody> postAnnouncementSingle(@Header("AUTH") String auth, @Body RequestBody body);

    @PUT("/V2.16.1/cancelleave/{leaveID}?app=true")
    Call<ResponseBody> cancelLeave(@Header("AUTH") String auth, @Path("leaveID") String leaveID);

    @PUT("/V2.16.1/todo/{id}?app=true")
    Call<ResponseBody> updateTodo(@Header("AUTH") String auth, @Path("id") String id, @Body RequestBody body);

    /**
     * Sends standard and first_name but no division.
     */
    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> searchStudentsByName(@Header("AUTH") String auth, @Query("standard") String standard, @Query("first_name") String firstName);

    /**
     * Argument order is date, standard, division, which differs from fetchPeriodInfo where date
     * comes last.
     */
    @GET("/V2.16.1/ttForAdmin?app=true")
    Call<ResponseBody> fetchAdminTimetable(@Header("AUTH") String auth, @Query("date") String date, @Query("standard") String standard, @Query("division") String division);

    @POST("/V2.16.1/getStudentSyllabusListAPI?app=true")
    Call<ResponseBody> fetchStudentSyllabusList(@Header("AUTH") String auth, @Body RequestBody body, @Query("page_no") int pageNo);

    /**
     * No AUTH header, only app_name, and no query beyond app=true.
     */
    @POST("/V2.16.1/studentprospectspaymentapi?app=true")
    Call<ResponseBody> postStudentProspectsPayment(@Header("app_name") String appName, @Body RequestBody body);

    /**
     * Sends no AUTH header, so it can be called without a session token.
     */
    @GET("/V2.16.1/checkandroidversion?app=true")
    Call<ResponseBody> checkAndroidVersion(@Query("android_version_code") String code);

    @POST("/V2.16.1/syllabusAPI?app=true")
    Call<ResponseBody> postSyllabus(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/ddMessage?app=true")
    Call<ResponseBody> postDdMessages(@Header("AUTH") String auth, @Body RequestBody body, @Query("page_no") int pageNo);

    @GET("/V2.16.1/attendanceDivision?app=true")
    Call<ResponseBody> fetchAttendanceDivision(@Header("AUTH") String auth, @Query("standard") String standard);

    /**
     * Header arguments are positional: app_name comes first here, whereas the renewal calls take
     * AUTH first.
     */
    @POST("/V2.16.1/AdRemoveUpdateTransaction?app=true")
    Call<ResponseBody> removeAdTransaction(@Header("app_name") String appName, @Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/examinations?app=true")
    Call<ResponseBody> fetchExaminationsByClass(@Header("AUTH") String auth, @Query("standard") String standard, @Query("division") String division);

    /**
     * The broadest studentsearch filter, sending standard, division and first_name, each dropped
     * when null.
     */
    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> searchStudentsByClassAndName(@Header("AUTH") String auth, @Query("standard") String standard, @Query("division") String division, @Query("first_name") String firstName);

    @POST("/V2.16.1/getScheduleFacultyList?app=true")
    Call<ResponseBody> fetchScheduleFacultyList(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/getCompanyStudentApi?app=true")
    Call<ResponseBody> fetchCompanyStudents(@Header("AUTH") String auth);

    @POST("/V2.16.1/announcements?app=true")
    Call<ResponseBody> postAnnouncements(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * Builds the same request as postContentDetails, a body plus page_no to contentdetails.
     */
    @POST("/V2.16.1/contentdetails?app=true")
    Call<ResponseBody> postContentDetailsByPage(@Header("AUTH") String auth, @Body RequestBody body, @Query("page_no") int pageNo);

    @GET("/V2.16.1/ttForStaff?app=true")
    Call<ResponseBody> fetchStaffTimetableByDate(@Header("AUTH") String auth, @Query("date") String date);

    /**
     * user_id fills the path and the body carries the new value, sent with PUT.
     */
    @PUT("/V2.16.1/pushNotificationId/{user_id}?app=true")
    Call<ResponseBody> updatePushNotificationId(@Header("AUTH") String auth, @Path("user_id") String userId, @Body RequestBody body);

    @POST("/V2.16.1/updatepaiddata?app=true")
    Call<ResponseBody> updatePaidData(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/getdifficulty?app=true")
    Call<ResponseBody> fetchDifficulties(@Header("AUTH") String auth);

    /**
     * Unlike the sms login calls, this login passes an AUTH header argument, and a null value
     * there makes Retrofit omit the header.
     */
    @POST("/V2.16.1/login?app=true")
    Call<ResponseBody> login(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * postSubtopicDetails posts to subtopic without page_no, and this variant adds it.
     */
    @POST("/V2.16.1/subtopic?app=true")
    Call<ResponseBody> postSubtopics(@Header("AUTH") String auth, @Body RequestBody body, @Query("page_no") int pageNo);

    @GET("/V2.16.1/getroutestatus/{routeID}?app=true")
    Call<ResponseBody> fetchRouteStatus(@Header("AUTH") String auth, @Path("routeID") String routeID);

    @POST("/V2.16.1/followUpApi?app=true")
    Call<ResponseBody> postFollowUp(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/getquiz?app=true")
    Call<ResponseBody> fetchQuiz(@Header("AUTH") String auth);

    @POST("/V2.16.1/studentduedatemissreport?app=true")
    Call<ResponseBody> postStudentDueDateMissReport(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/getAssignmentListAPI?app=true")
    Call<ResponseBody> fetchAssignmentList(@Header("AUTH") String auth, @Body RequestBody body, @Query("page_no") int pageNo);

    /**
     * routedetails takes a route id in the path, while routedetailsforstudent takes a user id.
     */
    @GET("/V2.16.1/routedetails/{routeID}?app=true")
    Call<ResponseBody> fetchRouteDetails(@Header("AUTH") String auth, @Path("routeID") String routeID);

    @POST("/V2.16.1/notification?app=true")
    Call<ResponseBody> postNotificationQuery(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/routelist?app=true")
    Call<ResponseBody> fetchRouteList(@Header("AUTH") String auth);

    @POST("/V2.16.1/getScheduleSubjectList?app=true")
    Call<ResponseBody> postScheduleSubjects(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/getStudentAssignmentListAPI?app=true")
    Call<ResponseBody> fetchStudentAssignmentList(@Header("AUTH") String auth, @Body RequestBody body, @Query("page_no") int pageNo);

    @GET("/V2.16.1/getIndividualFeedback/{id}?app=true")
    Call<ResponseBody> fetchIndividualFeedback(@Header("AUTH") String auth, @Path("id") String id);

    @POST("/V2.16.1/ddChat?app=true")
    Call<ResponseBody> sendDdChat(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * A GET with only the AUTH header and no query beyond app=true.
     */
    @GET("/V2.16.1/gettotalpaymentapi?app=true")
    Call<ResponseBody> fetchTotalPayment(@Header("AUTH") String auth);

    @POST("/V2.16.1/addResponse?app=true")
    Call<ResponseBody> addResponse(@Header("AUTH") String auth, @Body RequestBody body);

    @POST("/V2.16.1/studentFeedback?app=true")
    Call<ResponseBody> postStudentFeedbackPage(@Header("AUTH") String auth, @Body RequestBody body, @Query("page_no") int pageNo);

    @GET("/V2.16.1/routedetailsforstudent/{userID}?app=true")
    Call<ResponseBody> fetchStudentRouteDetails(@Header("AUTH") String auth, @Path("userID") String userID);

    @POST("/V2.16.1/savequizinfo?app=true")
    Call<ResponseBody> saveQuizInfo(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * Lists suggestions with no id filter, on the same path as fetchSuggestion.
     */
    @GET("/V2.16.1/suggestions?app=true")
    Call<ResponseBody> fetchAllSuggestions(@Header("AUTH") String auth);

    @POST("/V2.16.1/ddChat?app=true")
    Call<ResponseBody> postDdChatMessage(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/examinations?app=true")
    Call<ResponseBody> fetchExaminationsByStandard(@Header("AUTH") String auth, @Query("standard") String standard);

    @POST("/V2.16.1/getPeriodList?app=true")
    Call<ResponseBody> fetchPeriodList(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/getInterstitialAd?app=true")
    Call<ResponseBody> fetchInterstitialAd(@Header("AUTH") String auth);

    /**
     * Deletion is done by POST with the identifiers in the body.
     */
    @POST("/V2.16.1/deletegalleryimageapi?app=true")
    Call<ResponseBody> deleteGalleryImage(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/attendances?app=true")
    Call<ResponseBody> fetchAttendanceById(@Header("AUTH") String auth, @Query("id") String id);

    @POST("/V2.16.1/getSyllabusFacultyList?app=true")
    Call<ResponseBody> querySyllabusFacultyList(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/standards?app=true")
    Call<ResponseBody> fetchStandards(@Header("AUTH") String auth);

    /**
     * Writes to galleryimage with POST, while fetchGalleryImages reads it with GET and a cat_id
     * query.
     */
    @POST("/V2.16.1/galleryimage?app=true")
    Call<ResponseBody> postGalleryImage(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> searchStudentsByFirstName(@Header("AUTH") String auth, @Query("first_name") String firstName);

    @POST("/V2.16.1/scheduleAction?app=true")
    Call<ResponseBody> postScheduleAction(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * Same endpoint, parameters and query key as searchStudents.
     */
    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> searchStudentByUserId(@Header("AUTH") String auth, @Query("user_id") String userId);

    @POST("/V2.16.1/forgotpassword?app=true")
    Call<ResponseBody> forgotPassword(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * Filters studentsearch by parent_id only. fetchStudentListByParent carries the parent id in a
     * path instead.
     */
    @GET("/V2.16.1/studentsearch?app=true")
    Call<ResponseBody> searchStudentsByParent(@Header("AUTH") String auth, @Query("parent_id") String parentId);

    @POST("/V2.16.1/studentFeedback?app=true")
    Call<ResponseBody> submitStudentFeedback(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/getlistingapp?app=true")
    Call<ResponseBody> fetchListing(@Header("AUTH") String auth, @Query("user_id") String userId);

    @POST("/V2.16.1/subtopic?app=true")
    Call<ResponseBody> postSubtopicDetails(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * A DELETE on the holiday id path with no body.
     */
    @DELETE("/V2.16.1/holidays/{holiday_id}?app=true")
    Call<ResponseBody> deleteHoliday(@Header("AUTH") String auth, @Path("holiday_id") String holidayId);

    /**
     * Deletes through POST with a body, while updateTodo and updateTodoStatus use PUT.
     */
    @POST("/V2.16.1/deletetodo?app=true")
    Call<ResponseBody> deleteTodo(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * fetchTodosForReminder declares the same GET with the same reminder_date query.
     */
    @GET("/V2.16.1/todo?app=true")
    Call<ResponseBody> fetchTodoByReminderDate(@Header("AUTH") String auth, @Query("reminder_date") String reminderDate);

    @POST("/V2.16.1/studentFeedback?app=true")
    Call<ResponseBody> postStudentFeedbackDraft(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * Sends a DELETE to deleteWork, with the argument placed into the segment named period_id.
     */
    @DELETE("/V2.16.1/deleteWork/{period_id}?app=true")
    Call<ResponseBody> deleteWork(@Header("AUTH") String auth, @Path("period_id") String periodId);

    @POST("/V2.16.1/createcategory?app=true")
    Call<ResponseBody> createCategory(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/getStaffCompanyDetailsApi?app=true")
    Call<ResponseBody> fetchStaffCompanyDetails(@Header("AUTH") String auth, @Query("id") String id);

    @POST("/V2.16.1/getpayableamount?app=true")
    Call<ResponseBody> fetchPayableAmount(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/todo?app=true")
    Call<ResponseBody> fetchTodosForReminder(@Header("AUTH") String auth, @Query("reminder_date") String reminderDate);

    @POST("/V2.16.1/leaveapplyapi?app=true")
    Call<ResponseBody> applyLeave(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * The user id fills the path, the same pattern as the installment call on a neighbouring path.
     */
    @GET("/V2.16.1/getstudentfeesstructureapi/{user_id}?app=true")
    Call<ResponseBody> fetchStudentFeeStructure(@Header("AUTH") String auth, @Path("user_id") String userId);

    @PUT("/V2.16.1/updatetodostatus?app=true")
    Call<ResponseBody> updateTodoStatus(@Header("AUTH") String auth, @Body RequestBody body);

    @GET("/V2.16.1/staffrights_app/{user_id}?app=true")
    Call<ResponseBody> fetchStaffRights(@Header("AUTH") String auth, @Path("user_id") String userId);

    @POST("/V2.16.1/getAttendanceCountMonthWise?app=true")
    Call<ResponseBody> fetchAttendanceCountMonthWise(@Header("AUTH") String auth, @Body RequestBody body);

    /**
     * Sends only period_id. fetchPeriodInfo instead combines standard, division and date.
     */
    @GET("/V2.16.1/periodInfoFromPeId?app=true")
    Call<ResponseBody> fetchPeriodInfoByPeriodId(@Header("AUTH") String auth, @Query("period_id") String periodId);
}
