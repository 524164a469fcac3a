package backend;

/**
 * Stands in for the backend's endpoints of fees and transport.
 */
public class FeesApi {

    static void register(Router r) {
    }
}
