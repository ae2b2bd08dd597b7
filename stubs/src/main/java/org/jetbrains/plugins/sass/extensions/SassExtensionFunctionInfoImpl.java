// Stand-in for the host: a function added by a Sass extension (name, parameters, description, library, declaration).
package org.jetbrains.plugins.sass.extensions;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SassExtensionFunctionInfoImpl implements SassExtensionFunctionInfo {
  private final String myName;
  private final String myParameters;
  private final String myDescription;
  private final String myLibraryName;
  private final PsiElement myDeclaration;

  public SassExtensionFunctionInfoImpl(@NotNull String name, @NotNull String parameters, @NotNull String description,
                                       @NotNull String libraryName, @Nullable PsiElement declaration) {
    myName = name;
    myParameters = parameters;
    myDescription = description;
    myLibraryName = libraryName;
    myDeclaration = declaration;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @Nullable PsiElement getFunctionDeclaration() {
    return myDeclaration;
  }

  @Override
  public String toString() {
    return myName + "(" + myParameters + ") from " + myLibraryName;
  }
}
