package com.intellij.lang.javascript.service.highlighting;

import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/** The highlighting request running for each file, with the document stamp it was started for. */
public final class JSLanguageServiceHighlightingStateHolder {
  public record CalcState(@NotNull Future<List<JSAnnotationError>> future, long docTimeStamp) {
  }

  private final Map<PsiFile, CalcState> myStates = new ConcurrentHashMap<>();

  @Nullable
  public CalcState getState(@NotNull PsiFile file) {
    return myStates.get(file);
  }

  public void saveState(@NotNull PsiFile file, @NotNull CalcState state) {
    myStates.put(file, state);
  }

  public void reset(@NotNull PsiFile file) {
    myStates.remove(file);
  }

  /** Forgets the requests of every file. */
  public void reset() {
    myStates.clear();
  }
}
