// Stand-in for the host: the Ruby plug-in's condition that preselects a file template in the New menu.
package org.jetbrains.plugins.ruby.rails.projectView_old.v2;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.util.Condition;
import org.jetbrains.annotations.NotNull;

public class PreselectTemplateCondition implements Condition<AnAction> {
  private final String myTemplateName;

  public PreselectTemplateCondition(@NotNull String templateName) {
    myTemplateName = templateName;
  }

  @Override
  public boolean value(AnAction action) {
    return false;
  }
}
