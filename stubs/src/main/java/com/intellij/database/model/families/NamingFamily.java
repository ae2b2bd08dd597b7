// Stand-in for the host: a family whose children are found by name.
package com.intellij.database.model.families;

import com.intellij.database.model.basic.BasicElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public interface NamingFamily<E extends BasicElement> extends Family<E> {
  @Nullable
  E get(@NotNull String name);

  @NotNull
  Set<String> getNames();
}
