/*
 * Builds the Run Anything command line for Grunt by prefixing a task set's names with "grunt", and
 * supplies the Grunt service, prefix and help labels to the shared build-tool provider.
 */
package com.intellij.lang.javascript.buildTools.grunt;

import com.intellij.lang.javascript.buildTools.base.JsbtService;
import com.intellij.lang.javascript.buildTools.base.JsbtTaskRunAction;
import com.intellij.lang.javascript.buildTools.runAnything.JsbtRunAnythingProvider;
import com.intellij.openapi.util.text.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GruntRunAnythingProvider extends JsbtRunAnythingProvider {

  @NotNull
  @Override
  public String getCommand(@NotNull JsbtTaskRunAction value) {
    // Names are joined with single spaces, so tasks "build" and "test" give "grunt build test"; an
    // empty task set leaves "grunt " with a trailing space.
    return "grunt "
           + StringUtil.join(value.getTaskSet().getTaskNames(), " ");
  }

  @Override
  @NotNull
  protected JsbtService getService() {
    return GruntService.getInstance();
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
  @Override
  public String getHelpCommandPlaceholder() {
    return "grunt <task name>";
  }
}
