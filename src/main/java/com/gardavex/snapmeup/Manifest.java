/*
 * Holds the app's custom push-message permission name as a compile-time string constant.
 */
package com.gardavex.snapmeup;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.gardavex.snapmeup.permission.C2D_MESSAGE";
  }
}
