// Stand-in for the host: error reports with attachments.
package com.intellij.diagnostic;

import com.intellij.openapi.diagnostic.Logger;
import org.jetbrains.annotations.NotNull;

public final class LogMessageEx {
  public static void error(@NotNull Logger logger, @NotNull String message, @NotNull Throwable cause, String @NotNull ... attachmentText) {
    logger.error(message, cause);
  }
}
