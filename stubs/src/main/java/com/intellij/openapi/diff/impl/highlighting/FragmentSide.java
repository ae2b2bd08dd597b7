// Stand-in for the host: the before (SIDE1) or after (SIDE2) text of a compare.
package com.intellij.openapi.diff.impl.highlighting;

public enum FragmentSide {
  SIDE1, SIDE2
}
