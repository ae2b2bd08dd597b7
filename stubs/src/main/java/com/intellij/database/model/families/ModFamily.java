// Stand-in for the host: the children of one kind of a modifiable model object.
package com.intellij.database.model.families;

import com.intellij.database.model.basic.BasicElement;


public interface ModFamily<E extends BasicElement> extends Family<E> {

  /** Marks every child as pending, to be removed unless found again. */
  default void markChildrenAsSyncPending() {
  }

  default void removeSyncPendingChildren() {
  }

  default void sort() {
  }
}
