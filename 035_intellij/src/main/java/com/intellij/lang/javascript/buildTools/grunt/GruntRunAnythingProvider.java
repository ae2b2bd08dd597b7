/*
 * Builds Grunt entries for the shared Run Anything provider: it turns a task run action into a
 * command line and supplies the prefix, group title and placeholder text, with tasks coming from
 * the Grunt application service.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.lang.javascript.buildTools.base.JsbtApplicationService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskRunAction;
import com.intellij.lang.javascript.buildTools.runAnything.JsbtRunAnythingProvider;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntRunAnythingProvider extends JsbtRunAnythingProvider {
  @NotNull
  @Override
  public String getCommand(@NotNull JsbtTaskRunAction value) {
    // Task names are joined with single spaces, so a task set holding build and test yields "grunt
    // build test".
    return "grunt " + StringUtil.join(value.getTaskSet().getTaskNames(), " ");
  }

  @NotNull
  @Override
  protected JsbtApplicationService getService() {
    return GruntService.APPLICATION_SERVICE;
  }

  @NotNull
  @Override
  protected String getCommandPrefix() {
    return "grunt";
  }

  @Nullable
  @Override
  public String getCompletionGroupTitle() {
    return "Grunt tasks";
  }

  @Nullable
  public String getHelpCommandPlaceholder() {
    return "grunt <task name>";
  }
}
