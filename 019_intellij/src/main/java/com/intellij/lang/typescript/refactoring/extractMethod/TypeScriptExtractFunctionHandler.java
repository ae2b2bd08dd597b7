/*
 * Customises the JavaScript extract-function refactoring for TypeScript. It swaps in a TypeScript
 * signature generator and adjusts the dialog before it opens. When extraction happens inside a
 * class, the dialog's preselected visibility is checked against the TypeScript access types and
 * reset to public if it is not one of them.
 */
package com.intellij.lang.typescript.refactoring.extractMethod;

import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.refactoring.extractMethod.ExtractedFunctionSignatureGenerator;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionDialog;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionHandler;
import com.intellij.lang.javascript.refactoring.extractMethod.JSExtractFunctionSettings;
import com.intellij.lang.javascript.refactoring.ui.JSVisibilityPanel;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptExtractFunctionHandler extends JSExtractFunctionHandler {
  @Override
  @Nullable
  protected JSExtractFunctionSettings showDialog(final PsiFile file, JSExtractFunctionHandler.ContextInfo ci,
                                                        ExtractedFunctionSignatureGenerator signatureGenerator,
                                                        @NotNull JSExtractFunctionHandler.IntroductionScope scope) {
    JSExtractFunctionDialog dialog =
      new JSExtractFunctionDialog(file, signatureGenerator, ci, scope);

    // Visibility is adjusted only in a class context; elsewhere the dialog keeps whatever it
    // preselected.
    if (scope.isClassContext()) {
      initDialog(dialog);
    }

    dialog.show();
    // On OK the dialog itself serves as the returned settings object; any other exit code, such as
    // cancel, yields null.
    return dialog.getExitCode() == DialogWrapper.OK_EXIT_CODE
           ? dialog
           : null;
  }

  private static void initDialog(JSExtractFunctionDialog dialog) {
    final JSVisibilityPanel panel = dialog.getVisibilityPanel();
    final String visibility = panel.getVisibility();
    // Matching is by enum constant name, so the string "PUBLIC" matches AccessType.PUBLIC, while a
    // string naming no entry of the TypeScript list gives null.
    final JSAttributeList.AccessType oneOfPossibleType =
      ContainerUtil.find(JSAttributeList.TYPESCRIPT_ACCESS_TYPE_LIST, type -> type.name().equals(visibility));
    if (oneOfPossibleType == null) {
      // Fall back to public when the current visibility is not a TypeScript access type
      panel.setVisibility(JSAttributeList.AccessType.PUBLIC.name());
    }
  }

  @NotNull
  @Override
  protected ExtractedFunctionSignatureGenerator getSignatureGenerator() {
    return new TypeScriptExtractedFunctionSignatureGenerator();
  }
}
