/*
 * Connects gjslint to the shared JavaScript linter inspection by supplying the external annotator
 * that batch inspection runs use.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.lang.javascript.linter.JSLinterInspection;

import org.jetbrains.annotations.NotNull;

public class GjsLintInspection extends JSLinterInspection {

  @Override
  @NotNull
  protected GjsLintExternalAnnotator getExternalAnnotatorForBatchInspection() {
    // The annotator class provides the batch instance, and this inspection keeps no state of its
    // own.
    GjsLintExternalAnnotator instanceForBatchInspection = GjsLintExternalAnnotator.getInstanceForBatchInspection();
    return instanceForBatchInspection;
  }
}
