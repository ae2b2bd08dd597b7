package com.intellij.lang.javascript.psi.util;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

public class JSDestructuringUtil {
  @Nullable
  public static PsiElement getParentSkippingDestructuring(@NotNull JSVariable var) {
    PsiElement parent = var.getParent();
    // Climbs past any depth of nested destructuring, returning the first ancestor that is neither
    // a container nor a property.
    while (parent instanceof JSDestructuringContainer || parent instanceof JSDestructuringProperty) {
      parent = parent.getParent();
    }
    return parent;
  }

  @Nullable
  public static ASTNode getParentSkippingDestructuring(@NotNull ASTNode varNode) {
    ASTNode parent = varNode.getTreeParent();
    // The tree parent is read before any null check, so varNode must have one. Null is returned
    // only when every ancestor is a destructuring node.
    do {
      final IElementType parentElementType = parent.getElementType();
      if (!JSElementTypes.DESTRUCTURING_CONTAINERS.contains(parentElementType) &&
          parentElementType != JSStubElementTypes.DESTRUCTURING_PROPERTY) {
        return parent;
      }
      parent = parent.getTreeParent();
    } while (parent != null);

    return null;
  }

  /**
   * The right side of the destructuring assignment whose pattern is or holds the element: for {@code [a, {b}] = c},
   * {@code c} for the pattern and for {@code a} and {@code b}; null when the element is in no such pattern.
   */
  @Nullable
  public static JSExpression getDestructuringAssignmentSource(@Nullable PsiElement element) {
    if (element == null) return null;
    boolean inPattern = isPattern(element);
    PsiElement parent = element.getParent();
    while (isPattern(parent) || parent instanceof JSProperty || parent instanceof JSSpreadExpression) {
      inPattern |= isPattern(parent);
      parent = parent.getParent();
    }
    if (!inPattern || !(parent instanceof JSDefinitionExpression)) return null;
    PsiElement assignment = parent.getParent();
    return assignment instanceof JSAssignmentExpression && ((JSAssignmentExpression)assignment).getDefinitionExpression() == parent
           ? ((JSAssignmentExpression)assignment).getROperand()
           : null;
  }

  /** Whether the expression is, or lies in, the pattern on the left of a destructuring assignment. */
  public static boolean isAssignmentPatternElement(@Nullable JSExpression expression) {
    return getDestructuringAssignmentSource(expression) != null;
  }

  /** Whether the element is a destructuring pattern or a property of one. */
  public static boolean isDestructuring(@Nullable PsiElement element) {
    return element instanceof JSDestructuringContainer || element instanceof JSDestructuringArray || element instanceof JSDestructuringProperty;
  }

  /**
   * The nearest element with an initializer, from the element itself up through the destructuring patterns around it, that
   * satisfies the condition; null when the walk leaves the patterns first.
   */
  @Nullable
  public static JSInitializerOwner findDestructuringParent(@NotNull PsiElement element, @Nullable JSEvaluateContext context,
                                                           @NotNull Predicate<? super JSInitializerOwner> condition) {
    for (PsiElement current = element; current != null; current = current.getParent()) {
      if (current instanceof JSInitializerOwner && condition.test((JSInitializerOwner)current)) return (JSInitializerOwner)current;
      if (current != element && !isDestructuring(current) && !(current instanceof JSInitializerOwner)) return null;
    }
    return null;
  }

  /** The variable's initializer, or for a variable inside a destructuring pattern the initializer of the declaration around it. */
  @Nullable
  public static JSExpression getNearestInitializerStubSafely(@NotNull JSVariable variable) {
    JSExpression initializer = variable.getInitializerOrStub();
    if (initializer != null) return initializer;
    JSInitializerOwner owner = findDestructuringParent(variable, null, JSInitializerOwner::hasInitializer);
    return owner == null ? null : owner.getInitializer();
  }

  /** For a variable inside a destructuring pattern, the initializer of the nearest pattern or declaration around it that has one. */
  @Nullable
  public static JSExpression getNearestDestructuringInitializer(@NotNull JSVariable variable) {
    JSInitializerOwner owner = findDestructuringParent(variable, null, o -> o != variable && o.hasInitializer());
    return owner == null ? null : owner.getInitializer();
  }

  /** Whether the array literal is the value destructured by an array pattern: {@code [a, b] = [1, 2]}. */
  public static boolean arrayLiteralCorrespondsToDestructuringArray(@NotNull PsiElement arrayLiteral) {
    PsiElement parent = arrayLiteral.getParent();
    if (parent instanceof JSInitializerOwner && ((JSInitializerOwner)parent).getInitializer() == arrayLiteral) {
      return PsiTreeUtil.getChildOfType(parent, JSDestructuringArray.class) != null;
    }
    if (parent instanceof JSAssignmentExpression && ((JSAssignmentExpression)parent).getROperand() == arrayLiteral) {
      JSDefinitionExpression definition = ((JSAssignmentExpression)parent).getDefinitionExpression();
      return definition != null && definition.getExpression() instanceof JSArrayLiteralExpression;
    }
    return false;
  }

  private static boolean isPattern(@Nullable PsiElement element) {
    return element instanceof JSArrayLiteralExpression || element instanceof JSObjectLiteralExpression;
  }
}
