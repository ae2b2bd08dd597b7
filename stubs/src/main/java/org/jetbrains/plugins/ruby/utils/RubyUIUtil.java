// Stand-in for the host: the Ruby plug-in's dialogs (answers "no" here, as no user is asked).
package org.jetbrains.plugins.ruby.utils;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class RubyUIUtil {
  private RubyUIUtil() {
  }

  public static int showYesNoDialogFromEDT(@Nullable Project project, String message, String title, @Nullable Icon icon) {
    return Messages.NO;
  }
}
