package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;

import org.jetbrains.annotations.Nullable;

/**
 * What a resolve result carries beside its element: the import it went through, the key of its
 * resolve problem and the generic substitutor it was found with.
 */
public final class JSResolveStatus {
  final @Nullable JSElement myImportUsed;
  final @Nullable String myResolveProblem;
  private final @Nullable JSTypeSubstitutor mySubstitutor;

  public JSResolveStatus(@Nullable JSElement importUsed, @Nullable String resolveProblem, @Nullable JSTypeSubstitutor substitutor) {
    myImportUsed = importUsed;
    myResolveProblem = resolveProblem;
    mySubstitutor = substitutor;
  }

  public @Nullable JSTypeSubstitutor getSubstitutor() {
    return mySubstitutor;
  }
}
