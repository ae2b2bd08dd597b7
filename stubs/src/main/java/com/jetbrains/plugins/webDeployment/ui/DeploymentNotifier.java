// Stand-in for the host: shows deployment notifications (headless: nothing is shown).
package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

public final class DeploymentNotifier {
  public static void notifyWithBalloon(String title, String text, NotificationType type, NotificationListener listener, Project project,
                                       FileTransferToolWindow.IdProvider idProvider) {
  }
}
