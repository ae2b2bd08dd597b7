// Stand-in for the host: a JSON file.
package com.intellij.json.psi;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface JsonFile extends JsonElement, PsiFile {
  @Nullable JsonValue getTopLevelValue();

  /** Every value at the top level of the file (a well-formed file has at most one). */
  default @NotNull List<JsonValue> getAllTopLevelValues() {
    JsonValue value = getTopLevelValue();
    return value == null ? List.of() : List.of(value);
  }
}
