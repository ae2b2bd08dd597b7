// Stand-in for the host: a database model seen through the read-only API.
package com.intellij.database.model;


public interface DasModel {
  DasModel EMPTY = new DasModel() {
  };

  default @org.jetbrains.annotations.Nullable DasNamespace getCurrentRootNamespace() {
    return null;
  }

  default @org.jetbrains.annotations.NotNull com.intellij.util.containers.JBIterable<? extends DasObject> getModelRoots() {
    return com.intellij.util.containers.JBIterable.empty();
  }
}
