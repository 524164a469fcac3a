package backend;

/**
 * Stands in for the backend's endpoints of attendance and the timetable.
 */
public class AttendanceApi {

    static void register(Router r) {
    }
}
