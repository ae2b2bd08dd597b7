// Stand-in for the host: the start of a completion request (file, kind, the dummy identifier to insert).
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class CompletionInitializationContext {
  private final PsiFile myFile;
  private final CompletionType myCompletionType;
  private String myDummyIdentifier = "";

  public CompletionInitializationContext(@NotNull PsiFile file, @NotNull CompletionType completionType) {
    myFile = file;
    myCompletionType = completionType;
  }

  public @NotNull PsiFile getFile() {
    return myFile;
  }

  public @NotNull CompletionType getCompletionType() {
    return myCompletionType;
  }

  public void setDummyIdentifier(@NotNull String dummyIdentifier) {
    myDummyIdentifier = dummyIdentifier;
  }

  public @NotNull String getDummyIdentifier() {
    return myDummyIdentifier;
  }
}
