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

  protected static void writeOption(@NotNull String name, @org.jetbrains.annotations.Nullable String value, @NotNull Element element) {
    if (value != null) element.addContent(new Element("option").setAttribute("name", name).setAttribute("value", value));
  }

  protected static @NotNull java.util.Map<String, String> buildOptionsByElement(@NotNull Element element) {
    java.util.Map<String, String> result = new java.util.HashMap<>();
    for (Object child : element.getChildren("option")) {
      Element option = (Element)child;
      result.put(option.getAttributeValue("name"), option.getAttributeValue("value"));
    }
    return result;
  }

  protected static void writeCurrentVersion(@NotNull Element element, @NotNull String version) {
    writeOption("version", version, element);
  }
}
