// Stand-in for the host: a framework (in "Add Framework Support") that a Spring library stands for.
package com.intellij.spring.facet;

import com.intellij.openapi.extensions.ExtensionPointName;

import org.jetbrains.annotations.NotNull;

public abstract class SpringLibraryFrameworkType {
  private final String myId;
  private final Class<?> myLibraryTypeClass;

  protected SpringLibraryFrameworkType(@NotNull String id, @NotNull Class<?> libraryTypeClass) {
    myId = id;
    myLibraryTypeClass = libraryTypeClass;
  }

  public @NotNull String getId() {
    return myId;
  }

  public @NotNull Class<?> getLibraryTypeClass() {
    return myLibraryTypeClass;
  }

  public abstract @NotNull String getPresentableName();

  public static final ExtensionPointName<SpringLibraryFrameworkType> EP_NAME = ExtensionPointName.create("com.intellij.framework.type");
}
