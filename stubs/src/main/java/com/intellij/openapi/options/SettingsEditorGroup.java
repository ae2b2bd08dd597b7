// Stand-in for the host: a settings editor made of named tabs.
package com.intellij.openapi.options;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class SettingsEditorGroup<T> extends SettingsEditor<T> {
  private final List<String> myNames = new ArrayList<>();
  private final List<SettingsEditor<T>> myEditors = new ArrayList<>();

  public void addEditor(@NotNull String name, @NotNull SettingsEditor<T> editor) {
    myNames.add(name);
    myEditors.add(editor);
  }

  /**
   * Only the editors; the host pairs each with its name.
   */
  public @NotNull List<SettingsEditor<T>> getEditors() {
    return myEditors;
  }
}
