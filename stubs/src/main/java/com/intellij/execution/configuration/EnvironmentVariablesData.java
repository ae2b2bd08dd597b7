// Stand-in for the host: environment variables of a run, and whether the parent environment is passed on.
package com.intellij.execution.configuration;

import org.jetbrains.annotations.NotNull;

import java.util.Map;

public final class EnvironmentVariablesData {
  public static final EnvironmentVariablesData DEFAULT = new EnvironmentVariablesData(Map.of(), true);

  private final Map<String, String> myEnvs;
  private final boolean myPassParentEnvs;

  private EnvironmentVariablesData(@NotNull Map<String, String> envs, boolean passParentEnvs) {
    myEnvs = Map.copyOf(envs);
    myPassParentEnvs = passParentEnvs;
  }

  public static @NotNull EnvironmentVariablesData create(@NotNull Map<String, String> envs, boolean passParentEnvs) {
    return new EnvironmentVariablesData(envs, passParentEnvs);
  }

  public @NotNull Map<String, String> getEnvs() {
    return myEnvs;
  }

  /** Puts the variables into the command line's environment; the parent's one is passed on as the console or the system has it, or not at all. */
  public void configureCommandLine(@NotNull com.intellij.execution.configurations.GeneralCommandLine commandLine, boolean consoleParentEnvs) {
    commandLine.withParentEnvironmentType(!myPassParentEnvs ? com.intellij.execution.configurations.GeneralCommandLine.ParentEnvironmentType.NONE
                                          : consoleParentEnvs ? com.intellij.execution.configurations.GeneralCommandLine.ParentEnvironmentType.CONSOLE
                                          : com.intellij.execution.configurations.GeneralCommandLine.ParentEnvironmentType.SYSTEM);
    commandLine.getEnvironment().putAll(myEnvs);
  }

  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }

  /** Reads the variables written by {@link #writeExternal}; none written gives the default. */
  public static @NotNull EnvironmentVariablesData readExternal(@NotNull org.jdom.Element element) {
    org.jdom.Element envs = element.getChild("envs");
    if (envs == null) return DEFAULT;
    Map<String, String> map = new java.util.LinkedHashMap<>();
    for (Object child : envs.getChildren("env")) {
      org.jdom.Element env = (org.jdom.Element)child;
      map.put(env.getAttributeValue("name"), env.getAttributeValue("value"));
    }
    return create(map, !"false".equals(envs.getAttributeValue("pass-parent-envs")));
  }

  public void writeExternal(@NotNull org.jdom.Element parent) {
    org.jdom.Element envs = new org.jdom.Element("envs").setAttribute("pass-parent-envs", String.valueOf(myPassParentEnvs));
    myEnvs.forEach((name, value) -> envs.addContent(new org.jdom.Element("env").setAttribute("name", name).setAttribute("value", value)));
    parent.addContent(envs);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof EnvironmentVariablesData data && myPassParentEnvs == data.myPassParentEnvs && myEnvs.equals(data.myEnvs);
  }

  @Override
  public int hashCode() {
    return myEnvs.hashCode() * 31 + (myPassParentEnvs ? 1 : 0);
  }
}
