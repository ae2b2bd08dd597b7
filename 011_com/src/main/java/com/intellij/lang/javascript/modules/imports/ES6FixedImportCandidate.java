package com.intellij.lang.javascript.modules.imports;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A candidate imported from a module named in advance: the name is taken as a named specifier or as the
 * default binding, as the type says.
 */
public class ES6FixedImportCandidate implements JSImportCandidate {
  private final @NotNull String myName;
  private final @Nullable PsiElement myElement;
  private final @NotNull JSImportExportType myType;
  private final @NotNull String myModuleName;

  /** The place the import is added to is not kept: the module name is fixed already. */
  public ES6FixedImportCandidate(@NotNull String name, @Nullable PsiElement element, @NotNull PsiElement place,
                                 @NotNull JSImportExportType type, @NotNull String moduleName) {
    myName = name;
    myElement = element;
    myType = type;
    myModuleName = moduleName;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @Nullable PsiElement getElement() {
    return myElement;
  }

  /** Imports the name from the fixed module: a specifier exports it, a default binding binds it locally. */
  @Override
  public @NotNull JSImportDescriptor getDescriptor() {
    boolean specifier = myType.isSpecifier();
    return new JSSimpleImportDescriptor(null, myModuleName, new JSImportedElementDescriptor() {
      @Override
      public @Nullable String getExportedName() {
        return specifier ? myName : null;
      }

      @Override
      public @Nullable String getImportedName() {
        return specifier ? null : myName;
      }

      @Override
      public @NotNull JSImportExportType getImportType() {
        return myType;
      }
    });
  }

  @Override
  public int getPriority() {
    return getDescriptor().getPriority();
  }
}
