// Stand-in for the host: contributes completion variants through providers registered for patterns.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.patterns.ElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * fillCompletionVariants ignores each provider's completion type here, unlike IntelliJ, which runs
 * only providers registered for the request's type.
 */
public abstract class CompletionContributor {
  public static final ExtensionPointName<CompletionContributor> EP = ExtensionPointName.create("com.intellij.completion.contributor");

  private final List<Object[]> myProviders = new ArrayList<>();

  public final void extend(@NotNull CompletionType type, @NotNull ElementPattern<? extends PsiElement> place,
                           @NotNull CompletionProvider<CompletionParameters> provider) {
    myProviders.add(new Object[]{type, place, provider});
  }

  @SuppressWarnings("unchecked")
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    for (Object[] entry : myProviders) {
      ProcessingContext context = new ProcessingContext();
      if (((ElementPattern<?>)entry[1]).accepts(parameters.getPosition(), context)) {
        ((CompletionProvider<CompletionParameters>)entry[2]).addCompletionVariants(parameters, context, result);
      }
    }
  }

  public void beforeCompletion(@NotNull CompletionInitializationContext context) {
  }
}
