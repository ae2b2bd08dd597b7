// Stand-in for the host: where a tab of a run window goes.
package com.intellij.execution.ui.layout;

public enum PlaceInGrid {
  left, center, right, bottom
}
