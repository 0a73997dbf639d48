package readerapi;

/** The replacement backend's endpoints for the payments screens. */
final class Payments {

    private Payments() {
    }

    static void register(ReaderApiServer server) {
    }
}
