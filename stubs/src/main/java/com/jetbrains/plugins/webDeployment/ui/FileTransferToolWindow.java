// Stand-in for the host: the file transfer console (headless: nothing is printed).
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

public final class FileTransferToolWindow {
  /** Names the console tab a message goes to. */
  public interface IdProvider {
  }

  public static final IdProvider ID_PROVIDER = new IdProvider() { };

  public static void printWithTimestamp(Project project, WebServerConfig server, String text, ConsoleViewContentType contentType,
                                        PublishConfig.TraceLevel traceLevel) {
  }
}
