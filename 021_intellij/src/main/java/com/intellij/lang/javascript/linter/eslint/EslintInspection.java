/*
 * The ESLint inspection: batch runs get the ESLint annotator's batch instance, and the inspection
 * exposes its own highlight key.
 */
package com.intellij.lang.javascript.linter.eslint;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.lang.javascript.linter.JSLinterInspection;

import org.jetbrains.annotations.NotNull;

public class EslintInspection extends JSLinterInspection {

  @NotNull
  @Override
  protected EslintExternalAnnotator getExternalAnnotatorForBatchInspection() {
    return EslintExternalAnnotator.getInstanceForBatchInspection();
  }

  @NotNull
  public static HighlightDisplayKey getHighlightDisplayKey() {
    // The base class looks up the key by this class.
    return getHighlightDisplayKeyByClass(EslintInspection.class);
  }
}
