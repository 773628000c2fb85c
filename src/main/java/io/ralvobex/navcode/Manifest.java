package io.ralvobex.navcode;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Full permission name: the app package followed by ".permission.C2D_MESSAGE".
     */
    public static final String C2D_MESSAGE="io.ralvobex.navcode.permission.C2D_MESSAGE";
  }
}
