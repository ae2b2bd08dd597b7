/*
 * Builds the equivalence descriptors that say which parts of a JavaScript element are compared,
 * and how, when two elements are checked for structural sameness. isMyContext accepts the
 * JavaScript language and any language derived from it. buildDescriptor picks a layout by element
 * type: classes, variables, functions, non-body blocks and parenthesized expressions. It returns
 * null for anything else.
 */
package com.intellij.dupLocator;

import com.intellij.dupLocator.equivalence.EquivalenceDescriptor;
import com.intellij.dupLocator.equivalence.EquivalenceDescriptorBuilder;
import com.intellij.dupLocator.equivalence.EquivalenceDescriptorProvider;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public final class JSEquivalenceDescriptorProvider extends EquivalenceDescriptorProvider {
  @Override
  public boolean isMyContext(@NotNull PsiElement context) {
    // isKindOf also matches dialects whose language descends from JavaScript, not only the base
    // language itself.
    return context.getLanguage().isKindOf(JavascriptLanguage.INSTANCE);
  }

  @Override
  public EquivalenceDescriptor buildDescriptor(@NotNull PsiElement element) {
    final EquivalenceDescriptorBuilder builder = new EquivalenceDescriptorBuilder();
    if (element instanceof JSClass c) {
      final JSReferenceList extendsList = c.getExtendsList();
      final JSReferenceList implementsList = c.getImplementsList();
      // A missing extends or implements list becomes an empty array, so classes without those
      // clauses still build. The listed supertypes, fields and functions are passed as unordered
      // groups.
      return builder
          .element(c.getNameIdentifier())
          .childrenOptionally(c.getAttributeList())
          .inAnyOrder(extendsList != null ? extendsList.getExpressions() : PsiElement.EMPTY_ARRAY)
          .inAnyOrder(implementsList != null ? implementsList.getExpressions() : PsiElement.EMPTY_ARRAY)
          .inAnyOrder(c.getFields())
          .inAnyOrder(c.getFunctions());
    }
    else if (element instanceof JSVariable v) {
      return builder
          .element(v.getNameIdentifier())
          .optionally(v.getTypeElement())
          .optionallyInPattern(v.getInitializer());
    }
    else if (element instanceof JSFunction f) {
      // The function kind is added as constant text, so the kind is part of what is compared
      // alongside the name, attributes, parameters, return type and body.
      return builder
          .constant(f.getKind().toString())
          .element(f.getNameIdentifier())
          .childrenOptionally(f.getAttributeList())
          .children(f.getParameterList())
          .optionally(f.getReturnTypeElement())
          .optionallyInPattern(f.getBlock());
    }
    else if (element instanceof JSBlockStatement) {
      // A block that is a function's body falls through to return null, because the JSFunction
      // descriptor already takes that block through optionallyInPattern.
      if (!(element.getParent() instanceof JSFunction)) {
        return builder.codeBlock(((JSBlockStatement)element).getStatementListItems());
      }
    } else if (element instanceof JSParenthesizedExpression) {
      // The descriptor holds only the inner expression; the parentheses themselves contribute
      // nothing.
      return builder.element(((JSParenthesizedExpression)element).getInnerExpression());
    }
    // Reached for unsupported element types and for function-body blocks.
    return null;
  }
}
