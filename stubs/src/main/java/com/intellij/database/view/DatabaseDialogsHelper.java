// Stand-in for the host: helpers of the database tool's dialogs.
package com.intellij.database.view;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.psi.DbElement;
import com.intellij.database.util.DdlBuilder;

public final class DatabaseDialogsHelper {
  public static @NotNull DdlBuilder createDdlBuilder(@NotNull DbElement element, boolean forEditor) {
    // No dialect is set and the element is ignored, unlike the host.
    return new DdlBuilder();
  }

  public static @NotNull DdlBuilder createDdlBuilder(@NotNull com.intellij.database.view.editors.DatabaseEditorContext context, boolean forEditor) {
    return new DdlBuilder();
  }
}
