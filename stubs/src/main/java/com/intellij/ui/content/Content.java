// Stand-in for the host: a tab of a tool window.
package com.intellij.ui.content;

public interface Content extends com.intellij.openapi.util.UserDataHolder {
  void setCloseable(boolean closeable);

  default String getDisplayName() {
    return null;
  }
}
