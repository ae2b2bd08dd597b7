package com.intellij.lang.javascript.modules.imports.providers;

import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.modules.imports.JSImportCandidatesBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;
import java.util.function.Predicate;

/** A source of import candidates for one place. */
public interface JSImportCandidatesProvider {
  /** Makes the provider for a place; null where it has nothing to offer there. */
  interface CandidatesFactory {
    @Nullable
    JSImportCandidatesProvider createProvider(@NotNull JSImportPlaceInfo placeInfo);
  }

  void processCandidates(@NotNull String name, @NotNull JSImportCandidatesBase.JSCandidatesProcessor processor);

  @NotNull
  Set<String> getNames(@NotNull Predicate<? super String> keyFilter);
}
