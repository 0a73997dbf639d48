package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * A discussion group of the user; lists of it travel as Intent extras, so it is Serializable.
 */
public class GroupEntity implements Serializable {
}
