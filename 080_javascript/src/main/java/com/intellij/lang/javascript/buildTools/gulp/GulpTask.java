package com.intellij.lang.javascript.buildTools.gulp;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A task of a gulpfile with the names of the tasks it depends on, as `gulp --tasks` prints them.
 */
public class GulpTask {
  private final GulpfileStructure myStructure;
  private final String myName;
  private final List<String> myDependencyNames;

  public GulpTask(@NotNull GulpfileStructure structure, @NotNull String name, @NotNull List<String> dependencyNames) {
    myStructure = structure;
    myName = name;
    myDependencyNames = List.copyOf(dependencyNames);
  }

  @NotNull
  public GulpfileStructure getStructure() {
    return myStructure;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  @NotNull
  public List<String> getDependencyNames() {
    return myDependencyNames;
  }
}
