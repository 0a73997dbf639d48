package readerapi;

/** The replacement backend's endpoints for the core screens. */
final class Core {

    private Core() {
    }

    static void register(ReaderApiServer server) {
    }
}
