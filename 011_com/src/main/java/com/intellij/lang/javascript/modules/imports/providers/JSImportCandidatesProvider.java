package com.intellij.lang.javascript.modules.imports.providers;

import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.modules.imports.JSImportCandidate;
import com.intellij.lang.javascript.modules.imports.JSImportCandidatesBase;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** A source of import candidates for one place. */
public interface JSImportCandidatesProvider {
  ExtensionPointName<CandidatesFactory> EP_NAME = ExtensionPointName.create("JavaScript.importCandidatesProvider");

  /** The candidates for the name of every provider the registered factories make for the place. */
  static @NotNull List<JSImportCandidate> getCandidatesFromProviders(@NotNull JSImportPlaceInfo placeInfo, @NotNull String name) {
    List<JSImportCandidate> result = new ArrayList<>();
    for (CandidatesFactory factory : EP_NAME.getExtensionList()) {
      JSImportCandidatesProvider provider = factory.createProvider(placeInfo);
      if (provider != null) provider.processCandidates(name, result::add);
    }
    return result;
  }

  /** Makes the provider for a place; null where it has nothing to offer there. */
  interface CandidatesFactory {
    @Nullable
    JSImportCandidatesProvider createProvider(@NotNull JSImportPlaceInfo placeInfo);
  }

  void processCandidates(@NotNull String name, @NotNull JSImportCandidatesBase.JSCandidatesProcessor processor);

  @NotNull
  Set<String> getNames(@NotNull Predicate<? super String> keyFilter);
}
