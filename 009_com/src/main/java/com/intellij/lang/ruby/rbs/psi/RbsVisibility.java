/*
 * Two visibility levels, public and private, carrying no further data.
 */
package com.intellij.lang.ruby.rbs.psi;

public enum RbsVisibility {
  PUBLIC_VISIBILITY,
  PRIVATE_VISIBILITY
}
