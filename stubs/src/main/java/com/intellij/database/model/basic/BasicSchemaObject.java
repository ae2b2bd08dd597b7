// Stand-in for the host: an object that lies in a schema.
package com.intellij.database.model.basic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public interface BasicSchemaObject extends BasicMajorObject {
  @Nullable
  default BasicSchema getSchema() {
    for (BasicElement e = getParent(); e != null; e = e.getParent()) {
      if (e instanceof BasicSchema) return (BasicSchema)e;
    }
    return null;
  }
}
