// Stand-in for the host: the ids of the standard tool windows.
package com.intellij.openapi.wm;

public interface ToolWindowId {
  String RUN = "Run";
}
