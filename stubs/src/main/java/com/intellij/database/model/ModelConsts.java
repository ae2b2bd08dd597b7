// Stand-in for the host: constants of the database model.
package com.intellij.database.model;

import java.util.Collections;
import java.util.Set;

public final class ModelConsts {
  /** The kinds of table-like objects that hold columns. */
  public static final Set<ObjectKind> TABLE_OR_VIEW_KINDS =
    Collections.unmodifiableSet(new java.util.LinkedHashSet<>(java.util.List.of(ObjectKind.TABLE, ObjectKind.VIEW, ObjectKind.MAT_VIEW)));
}
