package com.intellij.lang.ruby.rbs.ruby.inspections.dataFlow;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.ruby.rbs.RbsBundle;

import org.jetbrains.annotations.NotNull;

/**
 * The fix offered with a missing RBS signature. The tree holds no generator of RBS declarations
 * from Ruby code, so it names the action and changes nothing.
 */
final class RbsAddTypeSignatureQuickFix implements LocalQuickFix {
  @Override
  public @NotNull String getFamilyName() {
    return RbsBundle.message("rbs.inspection.missing.type.signature.add.quickfix.family.name");
  }

  @Override
  public boolean availableInBatchMode() {
    return false;
  }
}
