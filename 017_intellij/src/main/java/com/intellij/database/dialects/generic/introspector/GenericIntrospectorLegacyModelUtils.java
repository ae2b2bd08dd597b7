package com.intellij.database.dialects.generic.introspector;

import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModNamedElement;
import com.intellij.database.model.families.Family;
import com.intellij.database.model.families.ModNamingFamily;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GenericIntrospectorLegacyModelUtils {
  private GenericIntrospectorLegacyModelUtils() {
  }

  /** The element's family of the kind when its children are found by name; null when it has no such family. */
  public static <E extends BasicModNamedElement> @Nullable ModNamingFamily<E> familyOf(@Nullable BasicElement element,
                                                                                      @NotNull ObjectKind kind) {
    Family<?> family = element == null ? null : element.familyOf(kind);
    //noinspection unchecked
    return family instanceof ModNamingFamily ? (ModNamingFamily<E>)family : null;
  }
}
