// Stand-in for the host: the Ruby plug-in's base of stored settings (writes and reads nothing here).
package org.jetbrains.plugins.ruby.settings;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public abstract class SettingsExternalizer {
  public abstract @NotNull String getID();

  protected void getState(@NotNull Element state, @NotNull List<String> values) {
  }

  protected void loadState(@NotNull Element state, @NotNull List<String> values) {
  }
}
