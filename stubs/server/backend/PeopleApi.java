package backend;

/**
 * Stands in for the backend's endpoints of profiles, children, the staff list and the student search.
 */
public class PeopleApi {

    static void register(Router r) {
    }
}
