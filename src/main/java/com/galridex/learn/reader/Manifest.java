/*
 * Holds custom permission name strings as public constants, grouped in a nested permission class.
 */
package com.galridex.learn.reader;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE = "com.mkrgreenboard.courses.permission.C2D_MESSAGE";

    public static final String INTERNAL_BROADCAST =
        "com.mkrgreenboard.courses.batch.permission.INTERNAL_BROADCAST";
  }
}
