package backend;

/**
 * Stands in for the backend's endpoints of announcements and the digital diary.
 */
public class AnnouncementsApi {

    static void register(Router r) {
    }
}
