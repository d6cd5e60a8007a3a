/*
 * Holds a single compile-time switch, ENABLED, which a static initializer fixes to true.
 */
package com.zalletro.sensitivusgauge;

public final class BuildFlags {
  public static final boolean ENABLED;

  static {
    ENABLED = true;
  }
}
