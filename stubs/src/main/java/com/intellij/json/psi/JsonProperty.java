// Stand-in for the host: a name and value pair of a JSON object.
package com.intellij.json.psi;

import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JsonProperty extends JsonElement, PsiNamedElement {
  @Nullable JsonValue getValue();

  /** The name as written, a string literal (or a bare identifier in lenient JSON). */
  @NotNull JsonValue getNameElement();

  default @Nullable com.intellij.navigation.ItemPresentation getPresentation() {
    return null;
  }
}
