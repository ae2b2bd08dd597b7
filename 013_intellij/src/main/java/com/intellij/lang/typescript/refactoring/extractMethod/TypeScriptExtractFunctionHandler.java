/*
 * Supplies the TypeScript variant of the extract-function refactoring by reusing the JavaScript
 * handler with a TypeScript signature generator and its own dialog step. The dialog is shown
 * modally and doubles as the settings object when confirmed. In a class context, a visibility not
 * among the TypeScript access types is reset to public first.
 */
package com.intellij.lang.typescript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.refactoring.extractMethod.ExtractedFunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionDialog;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionSettings;
import com.intellij.lang.javascript.refactoring.extractMethod.JSScopeSelectionUI;
import com.intellij.lang.javascript.refactoring.ui.JSVisibilityPanel;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptExtractFunctionHandler extends JSExtractFunctionHandler {
  public TypeScriptExtractFunctionHandler(@NotNull JSScopeSelectionUI scopeSelectionUI) {
    super(scopeSelectionUI);
  }

  public TypeScriptExtractFunctionHandler() {
  }

  @Override
  @Nullable
  protected JSExtractFunctionSettings showDialog(@NotNull final ContextInfo ci,
                                                 @NotNull ExtractedFunctionSignatureGenerator signatureGenerator,
                                                 @NotNull IntroductionScope scope) {
    final JSExtractFunctionDialog dialog = new JSExtractFunctionDialog(signatureGenerator, ci, scope);
    // Visibility is adjusted only when extracting into a class, where access modifiers apply.
    if (scope.isClassContext()) {
      initDialog(dialog);
    }
    dialog.show();
    // Returning null tells the caller the user cancelled, so no extraction happens.
    if (dialog.getExitCode() != DialogWrapper.OK_EXIT_CODE) return null;
    return dialog;
  }

  private static void initDialog(final JSExtractFunctionDialog dialog) {
    final JSVisibilityPanel panel = dialog.getVisibilityPanel();
    final String visibility = panel.getVisibility();
    // Matching compares each access type's enum constant name with the panel's visibility string;
    // find yields null when nothing matches.
    final JSAttributeList.AccessType oneOfPossibleType = ContainerUtil.find(JSAttributeList.TYPESCRIPT_ACCESS_TYPE_LIST,
                                                                            (type -> type.name().equals(visibility)));
    // For example, a visibility value absent from the TypeScript list falls back to PUBLIC, so the
    // dialog never opens with an option TypeScript cannot express.
    if (oneOfPossibleType == null) {
      panel.setVisibility(JSAttributeList.AccessType.PUBLIC.name());
    }
  }

  @Override
  @NotNull
  protected ExtractedFunctionSignatureGenerator getSignatureGenerator() {
    return new TypeScriptExtractedFunctionSignatureGenerator();
  }
}
