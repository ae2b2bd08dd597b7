// Stand-in for the host: renames database objects.
package com.intellij.database.psi;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.schemaEditor.model.DeObject;
import org.jetbrains.annotations.Nullable;

public class DbRenamePsiElementProcessor {
  /** The model element the editor object copies, or null for a new object; this host links none. */
  public static @Nullable BasicElement unwrapDeElement(@Nullable DeObject object) {
    return null;
  }
}
