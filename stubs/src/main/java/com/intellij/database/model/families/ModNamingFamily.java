// Stand-in for the host: the children of one kind of a modifiable model object, found or made by name.
package com.intellij.database.model.families;

import com.intellij.database.model.basic.BasicModNamedElement;
import org.jetbrains.annotations.NotNull;

public interface ModNamingFamily<E extends BasicModNamedElement> extends ModFamily<E> {
  @NotNull E createOrGet(@NotNull String name);
}
