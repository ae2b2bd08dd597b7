// Stand-in for the host: presentation helpers of database objects.
package com.intellij.database.psi;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DbPresentation {
  public static @NotNull String arrow() {
    return "\u2192";
  }

  /** The icon of the object; the host's database icons are not here. */
  public static @Nullable javax.swing.Icon getIcon(@Nullable com.intellij.database.model.DasObject object) {
    return null;
  }

  public static @Nullable javax.swing.Icon getIcon(@Nullable com.intellij.database.model.ObjectKind kind) {
    return null;
  }

  /** The name shown for the object; "" for an unnamed one. */
  public static @NotNull String getPresentableName(@Nullable com.intellij.database.model.DasObject object, boolean qualified) {
    return object == null ? "" : object.getName();
  }

  public static boolean isUnnamed(@Nullable com.intellij.database.model.DasObject object) {
    return object == null || object.getName().isEmpty();
  }
}
