// Stand-in for the host: formats and parses cell values of one kind.
package com.intellij.database.run.ui.grid.editors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Formatter {
  @NotNull String format(@Nullable Object value);

  @Nullable Object parse(@NotNull String text) throws java.text.ParseException;
}
