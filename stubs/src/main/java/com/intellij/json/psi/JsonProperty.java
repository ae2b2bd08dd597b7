// Stand-in for the host: a name and value pair of a JSON object.
package com.intellij.json.psi;

import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.Nullable;

public interface JsonProperty extends JsonElement, PsiNamedElement {
  @Nullable JsonValue getValue();
}
