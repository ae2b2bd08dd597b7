// Stand-in for the host: what the table editor can change for a dialect.
package com.intellij.database.view.editors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.dialects.DatabaseDialectEx;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DatabaseEditorCapabilities {
  public static @NotNull DbEditorCaps createFor(@NotNull DatabaseDialectEx dialect) {
    return new DbEditorCaps(dialect);
  }

  public static final class DbEditorCaps {
    public final DatabaseDialectEx dialect;

    private DbEditorCaps(@NotNull DatabaseDialectEx dialect) {
      this.dialect = dialect;
    }
  }

  /** Whether a property can be set, and the values it may take. */
  public static final class ValuesCapability<T> {
    public final boolean supported;
    public final List<T> values;

    private ValuesCapability(boolean supported, @NotNull List<T> values) {
      this.supported = supported;
      this.values = values;
    }

    @SafeVarargs
    public static <T> @NotNull ValuesCapability<T> supported(boolean supported, T @NotNull ... values) {
      return new ValuesCapability<>(supported, Arrays.asList(values));
    }

    public static <T> @NotNull ValuesCapability<T> unsupported(@NotNull Class<T> valueClass) {
      return new ValuesCapability<>(false, Collections.emptyList());
    }
  }
}
