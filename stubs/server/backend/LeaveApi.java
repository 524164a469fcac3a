package backend;

/**
 * Stands in for the backend's endpoints of holidays, the to-do list and leave.
 */
public class LeaveApi {

    static void register(Router r) {
    }
}
