package readerapi;

/** The replacement backend's endpoints for the courseitems screens. */
final class CourseItems {

    private CourseItems() {
    }

    static void register(ReaderApiServer server) {
    }
}
