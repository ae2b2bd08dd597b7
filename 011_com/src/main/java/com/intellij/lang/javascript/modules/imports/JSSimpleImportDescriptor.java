package com.intellij.lang.javascript.modules.imports;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * An import descriptor joined from a module descriptor and the element descriptor of what is taken from it.
 * Subclasses change the priority (an ordinary descriptor has 1; a low-priority one 0).
 */
public class JSSimpleImportDescriptor implements JSImportDescriptor {
  private final @NotNull JSModuleDescriptor myModuleDescriptor;
  private final @NotNull JSImportedElementDescriptor myElementDescriptor;

  public JSSimpleImportDescriptor(@NotNull JSModuleDescriptor moduleDescriptor, @NotNull JSImportedElementDescriptor elementDescriptor) {
    myModuleDescriptor = moduleDescriptor;
    myElementDescriptor = elementDescriptor;
  }

  /** The same module element under another module name. */
  public JSSimpleImportDescriptor(@Nullable PsiElement module, @NotNull String moduleName, @NotNull JSImportedElementDescriptor elementDescriptor) {
    this(new JSModuleDescriptor() {
      @Override
      public @NotNull String getModuleName() {
        return moduleName;
      }

      @Override
      public @Nullable PsiElement getModule() {
        return module;
      }
    }, elementDescriptor);
  }

  @Override
  public @NotNull JSModuleDescriptor getModuleDescriptor() {
    return myModuleDescriptor;
  }

  @Override
  public @Nullable String getExportedName() {
    return myElementDescriptor.getExportedName();
  }

  @Override
  public @Nullable String getImportedName() {
    return myElementDescriptor.getImportedName();
  }

  @Override
  public @NotNull JSImportExportType getImportType() {
    return myElementDescriptor.getImportType();
  }

  @Override
  public int getPriority() {
    return 1;
  }

  /** Two descriptors are equal when they import the same names the same way from the same module name. */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof JSImportDescriptor other)) return false;
    return getModuleName().equals(other.getModuleName()) &&
           Objects.equals(getExportedName(), other.getExportedName()) &&
           Objects.equals(getImportedName(), other.getImportedName()) &&
           getImportType().equals(other.getImportType());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getModuleName(), getExportedName(), getImportedName(), getImportType());
  }

  @Override
  public String toString() {
    return getModuleName() + ": " + getEffectiveName();
  }
}
