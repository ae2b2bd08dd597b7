// Stand-in for the host: popup helpers (no balloon is shown here).
package com.intellij.openapi.ui.popup.util;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.MessageType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;

public final class PopupUtil {
  private PopupUtil() {
  }

  public static void showBalloonForComponent(@NotNull Component component, @NotNull String message, @NotNull MessageType type,
                                             boolean atTop, @Nullable Disposable disposable) {
  }
}
