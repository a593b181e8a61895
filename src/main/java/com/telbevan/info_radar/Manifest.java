/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.telbevan.info_radar;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.telbevan.info_radar.permission.C2D_MESSAGE";
  }
}
