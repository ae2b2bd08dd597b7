// Stand-in for the host: the open settings dialog.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;

public interface Settings {
  DataKey<Settings> KEY = DataKey.create("settings.editor");

  Configurable find(String id);

  void select(Configurable configurable);
}
