package readerapi;

/** The replacement backend's endpoints for the news screens. */
final class News {

    private News() {
    }

    static void register(ReaderApiServer server) {
    }
}
