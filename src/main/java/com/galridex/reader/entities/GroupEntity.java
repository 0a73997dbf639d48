package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A discussion group of the user; lists of it travel as Intent extras, so it is Serializable.
 */
public class GroupEntity implements Serializable {

    private final String id;
    private final String name;

    public GroupEntity(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /** Shown by the group picker of StartDiscussionActivity. */
    @Override
    public String toString() {
        return name;
    }
}
