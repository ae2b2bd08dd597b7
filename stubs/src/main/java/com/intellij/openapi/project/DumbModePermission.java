// Stand-in for the host: whether an action may start indexing (dumb mode), and how.
package com.intellij.openapi.project;

public enum DumbModePermission {
  MAY_START_MODAL, MAY_START_BACKGROUND
}
