package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.IntentionAction;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The fixes offered with a linter problem: the standard edit-settings and edit-config entries (each
 * on unless turned off) and any other fixes of the problem.
 */
public class JSLinterStandardFixes {
  private boolean myShowEditSettings = true;
  private boolean myEditConfig = true;
  private List<IntentionAction> myOtherFixes = Collections.emptyList();

  public @NotNull JSLinterStandardFixes setShowEditSettings(boolean showEditSettings) {
    myShowEditSettings = showEditSettings;
    return this;
  }

  public @NotNull JSLinterStandardFixes setEditConfig(boolean editConfig) {
    myEditConfig = editConfig;
    return this;
  }

  public @NotNull JSLinterStandardFixes setOtherFixes(@NotNull List<? extends IntentionAction> otherFixes) {
    myOtherFixes = new ArrayList<>(otherFixes);
    return this;
  }
}
