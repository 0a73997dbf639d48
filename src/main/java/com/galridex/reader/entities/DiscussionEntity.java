package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One post of a discussion feed, made by Utility.getDiscussionEntity. The post is kept whole as
 * JSON text, which keeps the entity Serializable for the fragment's saved state.
 */
public class DiscussionEntity implements Serializable {

    private final String id;
    private final String postJson;

    public DiscussionEntity(String id, String postJson) {
        this.id = id;
        this.postJson = postJson;
    }

    public String getId() {
        return id;
    }

    public String getPostJson() {
        return postJson;
    }
}
