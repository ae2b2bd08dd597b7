/*
 * Replaces a prepend member with an include member of the same interface name. The base class
 * finds the member, and this class builds the new one and supplies the texts.
 */
package com.intellij.lang.ruby.rbs.lang.annotator;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.psi.util.RbsPsiElementFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Turns {@code prepend _Foo} into {@code include _Foo}.
 */
final class RbsReplacePrependWithIncludeIntention extends RbsReplacePrependIntention {
  RbsReplacePrependWithIncludeIntention(@NotNull String interfaceName) {
    super(interfaceName);
  }

  @Override
  public @NotNull String getText() {
    // The label shows the interface name the intention was created with.
    return RbsBundle.message("rbs.annotation.interface.prepended.replace.with.include.quickfix.name", myInterfaceName);
  }

  @Override
  public @NotNull String getFamilyName() {
    return RbsBundle.message("rbs.annotation.interface.prepended.replace.with.include.quickfix.family.name");
  }

  @Override
  protected @NotNull PsiElement createReplacement(@NotNull Project project) {
    // The new member is built from the stored name alone, not from the text of the member it
    // replaces.
    return RbsPsiElementFactory.createIncludeMember(project, myInterfaceName);
  }
}
