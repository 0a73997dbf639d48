// Stand-in for youtubeExtractor's VideoMeta (the app reads none of its members). Not the library's code.
package at.huber.youtubeExtractor;

public class VideoMeta {
}
