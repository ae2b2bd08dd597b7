// Stand-in for the host: a live-template context (where a template may be expanded).
package com.intellij.codeInsight.template;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Declares a live-template context by id and display name, optionally under a base context type;
 * implementations register under the liveTemplateContext extension point.
 */
public abstract class TemplateContextType {
  public static final ExtensionPointName<TemplateContextType> EP_NAME = ExtensionPointName.create("com.intellij.liveTemplateContext");

  private final String myContextId;
  private final String myPresentableName;
  private final Class<? extends TemplateContextType> myBaseContextType;

  protected TemplateContextType(@NotNull String id, @NotNull String presentableName) {
    this(id, presentableName, null);
  }

  protected TemplateContextType(@NotNull String id, @NotNull String presentableName,
                                @Nullable Class<? extends TemplateContextType> baseContextType) {
    myContextId = id;
    myPresentableName = presentableName;
    myBaseContextType = baseContextType;
  }

  public @NotNull String getContextId() {
    return myContextId;
  }

  public @NotNull String getPresentableName() {
    return myPresentableName;
  }

  public @Nullable Class<? extends TemplateContextType> getBaseContextType() {
    return myBaseContextType;
  }

  public abstract boolean isInContext(@NotNull PsiFile file, int offset);
}
