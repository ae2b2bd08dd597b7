/*
 * Edits RBS PSI trees by removing elements together with their separator tokens and by inserting
 * class-body statements in comparator order. Insertion scans the existing statements for the first
 * one the new statement should precede. When a private statement is appended to a body that has no
 * private marker, a marker is added first.
 */
package com.intellij.lang.ruby.rbs.psi.util;

import com.intellij.lang.ruby.rbs.psi.RbsClassStatementElement;
import com.intellij.lang.ruby.rbs.psi.RbsMethodTypeMore;
import com.intellij.lang.ruby.rbs.psi.RbsVisibility;
import com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated.RBS_KBAR;
import static com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated.RBS_KCOMMA;
import static com.intellij.lang.ruby.rbs.psi.util.RbsPsiComparators.STATEMENT_COMPARATOR;
import static com.intellij.psi.util.PsiUtilCore.getElementType;

public final class RbsPsiEditUtil {

  private RbsPsiEditUtil() {}

  /**
   * Deletes the method type entry and the preceding bar if exists
   *
   * @param methodTypeMore the element to delete
   */
  public static void deleteMethodTypeMoreElement(final @NotNull RbsMethodTypeMore methodTypeMore) {
    final PsiElement parent = methodTypeMore.getParent();
    // Whitespace is skipped so that a bar on an earlier line is still found, and deleteChildRange
    // then removes the bar, the whitespace and the entry together.
    final PsiElement prevElement = PsiTreeUtil.skipWhitespacesBackward(methodTypeMore);
    if (parent == null || prevElement == null || getElementType(prevElement) != RBS_KBAR) {
      methodTypeMore.delete();
    }
    else {
      parent.deleteChildRange(prevElement, methodTypeMore);
    }
  }

  /**
   * Deletes {@code element} and a comma after (or before if no comma after) if exists
   */
  public static void deleteListElement(final @NotNull PsiElement element) {
    final PsiElement parent = element.getParent();
    if (parent != null) {
      final PsiElement nextNonWhitespaceSibling = PsiTreeUtil.skipWhitespacesForward(element);
      // A following comma is preferred, and deleting the range from element to comma also drops
      // the whitespace between them.
      if (getElementType(nextNonWhitespaceSibling) == RBS_KCOMMA) {
        parent.deleteChildRange(element, nextNonWhitespaceSibling);
        return;
      }

      // Delete dangling comma
      final PsiElement prevNonWhitespaceSibling = PsiTreeUtil.skipWhitespacesAndCommentsBackward(element);
      // For the last item, the comma before it is removed instead, while whitespace between that
      // comma and the element is kept.
      if (getElementType(prevNonWhitespaceSibling) == RBS_KCOMMA) {
        prevNonWhitespaceSibling.delete();
        element.delete();
        return;
      }
    }
    element.delete();
  }

  public static @NotNull <T extends RbsClassStatementElement> T insertStatement(final @NotNull PsiElement parent, final @NotNull T statement) {
    // The anchor is the first statement that the new one sorts strictly before, so a new statement
    // equal to existing ones goes after them. For example, a public method baz placed among bar
    // (64) and the private marker (65) lands just above the marker.
    final PsiElement anchor = findStatementAnchor(parent, statement);

    // Keep "private" group
    if (RbsPsiUtil.getDeclarationVisibility(statement) == RbsVisibility.PRIVATE_VISIBILITY) {
      // The marker is added only when appending and no RBS_PRIVATE_MEMBER child exists, so the
      // appended statement follows a private marker.
      if (anchor == null) {
        boolean hasPrivateMembers = ContainerUtil.exists(
          parent.getChildren(),
          child -> getElementType(child) == RbsElementTypesGenerated.RBS_PRIVATE_MEMBER
        );
        if (!hasPrivateMembers) {
          parent.add(RbsPsiElementFactory.createPrivateMember(parent.getProject()));
        }
      }
    }

    //noinspection unchecked
    final T result = (T)(anchor != null ? parent.addBefore(statement, anchor) : parent.add(statement));
    return result;
  }

  private static @Nullable PsiElement findStatementAnchor(final @NotNull PsiElement parent, final @NotNull RbsClassStatementElement statement) {
    // Only statement children are candidates, and returning null means the caller appends.
    final List<RbsClassStatementElement> statementList = ContainerUtil.filterIsInstance(parent.getChildren(), RbsClassStatementElement.class);
    for (RbsClassStatementElement element : statementList) {
      if (STATEMENT_COMPARATOR.compare(statement, element) < 0) {
        return element;
      }
    }
    return null;
  }
}
