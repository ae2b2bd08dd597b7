// Stand-in for the host: the environment of a compose service, given as a KEY=value list or a map.
package com.intellij.docker.compose.configuration.beans.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DockerComposeEnvironment {
  private final Map<String, String> myVariables;

  private DockerComposeEnvironment(Map<String, String> variables) {
    myVariables = variables;
  }

  public static DockerComposeEnvironment fromList(List<String> list) {
    Map<String, String> variables = new LinkedHashMap<>();
    for (String item : list) {
      int eq = item.indexOf('=');
      variables.put(eq < 0 ? item : item.substring(0, eq), eq < 0 ? null : item.substring(eq + 1));
    }
    return new DockerComposeEnvironment(variables);
  }

  public static DockerComposeEnvironment fromMap(Map<String, Object> map) {
    Map<String, String> variables = new LinkedHashMap<>();
    map.forEach((key, value) -> variables.put(key, value == null ? null : value.toString()));
    return new DockerComposeEnvironment(variables);
  }

  public Map<String, String> getVariables() {
    return myVariables;
  }
}
