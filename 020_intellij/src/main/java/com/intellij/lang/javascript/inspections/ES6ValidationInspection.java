/*
 * Inspection that flags type annotations, decorators, async modifiers, await and exponent
 * operators in ECMAScript 6 code, reporting each as an unsupported language feature. Every visit
 * method first checks the element's dialect and returns at once unless it is ECMA_6, so other
 * dialects are never reported. Each finding goes to the shared ProblemsHolder with one message
 * key, parameterized by the JSLanguageFeature involved.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Type;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.ecma6.ES7Decorator;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSBinaryExpressionImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public class ES6ValidationInspection extends JSInspection {

  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, LocalInspectionToolSession session) {
    final JSElementVisitor visitor = new JSElementVisitor() {
      public void visitES6Type(final ES6Type node) {
        if (DialectDetector.dialectOfElement(node) != DialectOptionHolder.ECMA_6) return;
        // Skipping types whose parent is itself an ES6Type avoids one warning per nested part of a
        // compound type.
        PsiElement parent = node.getParent();
        // only the outermost type is reported
        if (!(parent instanceof ES6Type)) {
          holder
            .registerProblem(node, JSBundle.message("es6.validation.elements.are.not.supported", JSLanguageFeature.TYPES));
        }
      }

      @Override
      public void visitES7Decorator(ES7Decorator decorator) {
        if (DialectDetector.dialectOfElement(decorator) != DialectOptionHolder.ECMA_6) return;

        // The highlight goes on the decorator's name when it has one, and on the whole decorator
        // otherwise.
        final PsiElement nameIdentifier = decorator.getNameIdentifier();
        holder
          .registerProblem(nameIdentifier != null ? nameIdentifier : decorator,
                           JSBundle.message("es6.validation.elements.are.not.supported",
                                                               JSLanguageFeature.DECORATOR_DECLARATIONS));
      }

      @Override
      public void visitJSAttributeList(final JSAttributeList attributeList) {
        // JSX files are excluded from this check as well as non-ECMA_6 dialects.
        if (DialectDetector.dialectOfElement(attributeList) != DialectOptionHolder.ECMA_6 || DialectDetector.isJSX(attributeList)) return;

        // Only the async modifier is inspected; other modifiers in the list are ignored.
        PsiElement async = attributeList.findModifierElement(JSAttributeList.ModifierType.ASYNC);

        if (async != null) {
          holder
            .registerProblem(async, JSBundle.message("es6.validation.elements.are.not.supported",
                                         JSLanguageFeature.ASYNC_AWAIT));
        }
      }

      @Override
      public void visitJSPrefixExpression(JSPrefixExpression node) {
        if (DialectDetector.dialectOfElement(node) != DialectOptionHolder.ECMA_6) return;
        // await is found as a keyword token child of the prefix expression, and the problem is
        // placed on that token alone.
        final ASTNode await = node.getNode().findChildByType(JSTokenTypes.AWAIT_KEYWORD);
        if (await != null) {
          holder.registerProblem(await.getPsi(), JSBundle.message("es6.validation.elements.are.not.supported",
                                                                                  JSLanguageFeature.ASYNC_AWAIT));
        }
      }

      @Override
      public void visitJSBinaryExpression(JSBinaryExpression node) {
        if (DialectDetector.dialectOfElement(node) != DialectOptionHolder.ECMA_6) return;

        // If no operator sign node is found, nothing is reported for this expression.
        final ASTNode signNode = JSBinaryExpressionImpl.getOperationSignNode(node.getNode());
        if (signNode != null) {
          final IElementType type = signNode.getElementType();
          // Both token types are reported under EXPONENTIAL_OPERATORS, covering the plain and
          // compound-assignment forms.
          if (type == JSTokenTypes.MULTMULT || type == JSTokenTypes.MULTMULTEQ) {
            String message = JSBundle.message("es6.validation.elements.are.not.supported",
                                                                   JSLanguageFeature.EXPONENTIAL_OPERATORS);
            holder
              .registerProblem(signNode.getPsi(), message);
          }
        }

        // This is the only visit method that calls super; the others end without delegating to the
        // base visitor.
        super.visitJSBinaryExpression(node);
      }

    };
    if (visitor == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/inspections/ES6ValidationInspection", "createVisitor"));
    }
    return visitor;
  }
}
