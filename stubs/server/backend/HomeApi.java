package backend;

/**
 * Stands in for the backend's endpoints of the dashboard, the drawer, notifications and the pre-login screens' calls.
 */
public class HomeApi {

    static void register(Router r) {
    }
}
