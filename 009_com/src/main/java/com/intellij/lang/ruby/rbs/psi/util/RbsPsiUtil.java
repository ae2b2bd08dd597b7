package com.intellij.lang.ruby.rbs.psi.util;

import com.intellij.lang.ruby.rbs.psi.RbsClassStatementElement;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.psi.RbsVisibilityModifier;
import com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.NotNull;

public final class RbsPsiUtil {
  private RbsPsiUtil() {}

  /**
   * The visibility of a member: its own modifier ({@code private def ...}) if it has one, otherwise
   * that of the nearest {@code private} or {@code public} line above it in the same body; public
   * when there is none.
   */
  public static @NotNull RbsVisibility getDeclarationVisibility(@NotNull RbsClassStatementElement statement) {
    RbsVisibilityModifier modifier = PsiTreeUtil.getChildOfType(statement, RbsVisibilityModifier.class);
    if (modifier != null) {
      return "private".equals(modifier.getText()) ? RbsVisibility.PRIVATE_VISIBILITY : RbsVisibility.PUBLIC_VISIBILITY;
    }
    for (PsiElement sibling = statement.getPrevSibling(); sibling != null; sibling = sibling.getPrevSibling()) {
      IElementType type = PsiUtilCore.getElementType(sibling);
      if (type == RbsElementTypesGenerated.RBS_PRIVATE_MEMBER) return RbsVisibility.PRIVATE_VISIBILITY;
      if (type == RbsElementTypesGenerated.RBS_PUBLIC_MEMBER) return RbsVisibility.PUBLIC_VISIBILITY;
    }
    return RbsVisibility.PUBLIC_VISIBILITY;
  }
}
