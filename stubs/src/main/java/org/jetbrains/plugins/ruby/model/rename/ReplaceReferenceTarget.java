// Stand-in for the Ruby plug-in: a symbol whose references a rename rewrites, with the text a reference gets for the new name.
package org.jetbrains.plugins.ruby.model.rename;

import com.intellij.model.Symbol;
import org.jetbrains.annotations.NotNull;

import java.util.function.Function;

public record ReplaceReferenceTarget(@NotNull Symbol target, @NotNull Function<? super String, String> usageTextByName) {
  public ReplaceReferenceTarget(@NotNull Symbol target) {
    this(target, Function.identity());
  }
}
