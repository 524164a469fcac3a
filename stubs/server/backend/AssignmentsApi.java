package backend;

/**
 * Stands in for the backend's endpoints of assignments.
 */
public class AssignmentsApi {

    static void register(Router r) {
    }
}
