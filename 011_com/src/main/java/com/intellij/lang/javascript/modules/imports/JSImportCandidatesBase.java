package com.intellij.lang.javascript.modules.imports;

import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import org.jetbrains.annotations.NotNull;

import java.util.Set;
import java.util.function.Predicate;

/** A source of import candidates for one place: the names it knows and the candidates for a name. */
public abstract class JSImportCandidatesBase {
  /** Takes the candidates a provider finds for a name. */
  public interface JSCandidatesProcessor {
    void processCandidate(@NotNull JSImportCandidate candidate);
  }

  protected final @NotNull JSImportPlaceInfo myPlaceInfo;

  protected JSImportCandidatesBase(@NotNull JSImportPlaceInfo placeInfo) {
    myPlaceInfo = placeInfo;
  }

  /** Hands every candidate for the name to the processor. */
  public abstract void processCandidates(@NotNull String name, @NotNull JSCandidatesProcessor processor);

  /** The names this provider knows that pass the filter. */
  public abstract @NotNull Set<String> getNames(@NotNull Predicate<? super String> keyFilter);
}
