// Stand-in for the Ruby plug-in: how a symbol is shown (icon, name, descriptions).
package org.jetbrains.plugins.ruby.model.presentation;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public record SymbolPresentation(@Nullable Icon icon, @Nls @NotNull String presentableText, @Nls @NotNull String shortDescription,
                                 @Nls @NotNull String longDescription) {
  public SymbolPresentation(@Nullable Icon icon, @Nls @NotNull String presentableText, @Nls @NotNull String shortDescription) {
    this(icon, presentableText, shortDescription, shortDescription);
  }

  public @Nls @NotNull String name() {
    return presentableText;
  }
}
