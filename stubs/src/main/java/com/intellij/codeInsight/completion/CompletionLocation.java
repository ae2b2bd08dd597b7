// Stand-in for the host: where a completion is being ranked; keeps data the ranking computes once per completion.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.util.UserDataHolderBase;
import org.jetbrains.annotations.NotNull;

public class CompletionLocation extends UserDataHolderBase {
  private final CompletionParameters myCompletionParameters;

  public CompletionLocation(@NotNull CompletionParameters completionParameters) {
    myCompletionParameters = completionParameters;
  }

  public @NotNull CompletionParameters getCompletionParameters() {
    return myCompletionParameters;
  }
}
