package readerapi;

/** The replacement backend's endpoints for the assessments screens. */
final class Assessments {

    private Assessments() {
    }

    static void register(ReaderApiServer server) {
    }
}
