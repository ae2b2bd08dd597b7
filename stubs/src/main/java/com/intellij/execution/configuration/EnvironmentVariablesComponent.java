// Stand-in for the host: reads and writes environment variables of run configurations.
package com.intellij.execution.configuration;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

public class EnvironmentVariablesComponent {
  public static void readExternal(@NotNull Element element, @NotNull Map<String, String> envs) {
    Element envsElement = element.getChild("envs");
    if (envsElement == null) return;
    for (Object child : envsElement.getChildren("env")) {
      Element env = (Element)child;
      // An env element without a name or value is put in here with null, while the host's
      // component skips it.
      envs.put(env.getAttributeValue("name"), env.getAttributeValue("value"));
    }
  }

  public static void writeExternal(@NotNull Element element, @NotNull Map<String, String> envs) {
    if (envs.isEmpty()) return;
    Element envsElement = new Element("envs");
    for (Map.Entry<String, String> entry : envs.entrySet()) {
      envsElement.addContent(new Element("env").setAttribute("name", entry.getKey()).setAttribute("value", entry.getValue()));
    }
    element.addContent(envsElement);
  }
}
