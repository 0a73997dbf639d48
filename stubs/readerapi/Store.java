package readerapi;

/** The replacement backend's endpoints for the store screens. */
final class Store {

    private Store() {
    }

    static void register(ReaderApiServer server) {
    }
}
