/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.galvivia.hotpot12.ec;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.galvivia.hotpot12.ec.permission.C2D_MESSAGE";
  }
}
