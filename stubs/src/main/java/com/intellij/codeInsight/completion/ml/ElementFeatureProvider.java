// Stand-in for the host: computes, per language, the features of one completion item for the ranking model.
package com.intellij.codeInsight.completion.ml;

import com.intellij.codeInsight.completion.CompletionLocation;
import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

public interface ElementFeatureProvider {
  @NotNull String getName();

  @NotNull Map<String, MLFeatureValue> calculateFeatures(@NotNull LookupElement element, @NotNull CompletionLocation location,
                                                         @NotNull ContextFeatures contextFeatures);
}
