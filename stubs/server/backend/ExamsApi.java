package backend;

/**
 * Stands in for the backend's endpoints of examinations, results and quizzes.
 */
public class ExamsApi {

    static void register(Router r) {
    }
}
