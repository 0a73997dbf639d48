package com.galridex.reader.entities;

/**
 * A news feed. NewsFeedFragment declares a field of this type and never uses it.
 */
public class RSSFeed {
}
