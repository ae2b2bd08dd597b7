// Stand-in for the host: describes model objects of a DBMS for the UI.
package com.intellij.database.model;

public interface DescriptionService {

  /** Adds the DBMS's details to the node's presentation. */
  default void updatePresentation(@org.jetbrains.annotations.Nullable com.intellij.openapi.project.Project project,
                                  @org.jetbrains.annotations.NotNull DasObject object,
                                  @org.jetbrains.annotations.NotNull com.intellij.ide.projectView.PresentationData presentation) {
  }
}
