// Stand-in for the host: parameter name hints of a language (registered as codeInsight.parameterNameHints).
package com.intellij.codeInsight.hints;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface InlayParameterHintsProvider {
  /** The switches the settings show for this language; none unless the language has some. */
  default @NotNull List<Option> getSupportedOptions() {
    return Collections.emptyList();
  }
}
