/*
 * Supplies code-completion entries for JSON properties that a JavaScript reference resolved to;
 * any other resolve target yields null.
 */
package com.intellij.lang.javascript.frameworks.json;

import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.json.psi.JsonProperty;
import com.intellij.lang.javascript.completion.JSCompletionHelper;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

public class JsonCompletionHelper implements JSCompletionHelper {

  /**
   * Builds the entry from the property itself, bold when generalCompletion is set, with the
   * presentation's icon when one exists, then wraps it with the given priority; anything that is
   * not a JsonProperty returns null.
   */
  @Nullable
  @Override
  public LookupElement createLookupElement(PsiElement resolve, String name, boolean generalCompletion, int priority) {
    LookupElement lookupElement = null;
    if (resolve instanceof JsonProperty) {
      LookupElementBuilder builder = LookupElementBuilder.create((JsonProperty)resolve).withBoldness(generalCompletion);
      ItemPresentation presentation = ((JsonProperty)resolve).getPresentation();
      if (presentation != null) {
        builder = builder.withIcon(presentation.getIcon(false));
      }
      lookupElement = PrioritizedLookupElement.withPriority(builder, priority);
    }
    return lookupElement;
  }
}
