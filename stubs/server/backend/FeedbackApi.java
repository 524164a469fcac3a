package backend;

/**
 * Stands in for the backend's endpoints of suggestions, feedback, the gallery, placement and the syllabus planner.
 */
public class FeedbackApi {

    static void register(Router r) {
    }
}
