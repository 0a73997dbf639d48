// Stand-in for youtubeExtractor's YtFile: one extracted stream. Not the library's code.
package at.huber.youtubeExtractor;

public class YtFile {

    private final String mUrl;

    YtFile(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
