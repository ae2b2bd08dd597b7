// Stand-in for the host: a function usable in live-template expressions, registered as a liveTemplateMacro.
package com.intellij.codeInsight.template;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named live-template function: by default it offers no lookup items, has an empty default value
 * and is accepted in any context.
 */
public abstract class Macro {
  public abstract String getName();

  public String getPresentableName() {
    return getName() + "()";
  }

  public @NotNull String getDefaultValue() {
    return "";
  }

  public abstract @Nullable Result calculateResult(Expression @NotNull [] params, ExpressionContext context);

  public LookupElement @Nullable [] calculateLookupItems(Expression @NotNull [] params, ExpressionContext context) {
    return null;
  }

  public boolean isAcceptableInContext(TemplateContextType context) {
    return true;
  }
}
