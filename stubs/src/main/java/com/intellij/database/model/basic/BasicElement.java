// Stand-in for the host: an object of a database model, with its name, kind and parent.
package com.intellij.database.model.basic;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.model.families.Family;

import java.util.Collections;
import java.util.List;

public interface BasicElement extends DasObject {
  @Nullable
  BasicModel getModel();

  @NotNull
  ObjectKind getKind();

  @NotNull
  String getName();

  @Nullable
  BasicElement getParent();

  /** The name as the database spells it. */
  @Nullable
  default String getRealName() {
    return getName();
  }

  @Override
  @Nullable
  default DasObject getDasParent() {
    return getParent();
  }

  /** The element's own children, in model order. */
  @NotNull
  default List<? extends BasicElement> getChildren() {
    return Collections.emptyList();
  }

  /** Elements this one depends on (e.g. the table a foreign key references). */
  @NotNull
  default Iterable<? extends BasicElement> getPredecessors() {
    return Collections.emptyList();
  }

  @Nullable
  default String getComment() {
    return null;
  }

  default boolean isAutoCreated() {
    return false;
  }

  /** The family of the parent this element is kept in. */
  @Nullable
  default Family<? extends BasicElement> getParentFamily() {
    return null;
  }

  /** The family of children of the given kind. */
  @Nullable
  default Family<? extends BasicElement> familyOf(@NotNull ObjectKind kind) {
    return null;
  }
}
