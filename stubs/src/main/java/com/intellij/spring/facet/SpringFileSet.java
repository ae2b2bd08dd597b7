// Stand-in for the host: the Spring plug-in's file set (a named group of configuration files of a Spring facet).
package com.intellij.spring.facet;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class SpringFileSet {
  private final String myId;
  private final String myName;
  private final SpringFacet myFacet;
  private final Set<VirtualFile> myFiles = new LinkedHashSet<>();
  private final List<SpringFileSet> myDependencies = new ArrayList<>();

  protected SpringFileSet(@NotNull String id, @NotNull String name, @NotNull SpringFacet facet) {
    myId = id;
    myName = name;
    myFacet = facet;
  }

  public @NotNull String getId() {
    return myId;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull SpringFacet getFacet() {
    return myFacet;
  }

  public boolean isAutodetected() {
    return false;
  }

  public void addFile(@NotNull VirtualFile file) {
    myFiles.add(file);
  }

  public boolean hasFile(@NotNull VirtualFile file) {
    return myFiles.contains(file);
  }

  public @NotNull List<SpringFileSet> getDependencyFileSets() {
    return myDependencies;
  }

  public void addDependency(@NotNull SpringFileSet fileSet) {
    myDependencies.add(fileSet);
  }
}
