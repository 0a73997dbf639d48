package readerapi;

/** The replacement backend's endpoints for the readers screens. */
final class Readers {

    private Readers() {
    }

    static void register(ReaderApiServer server) {
    }
}
