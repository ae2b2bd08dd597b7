/*
 * Adds class-hierarchy checks to JavaScript annotation: validating extends and implements lists,
 * and treating getter-only properties as constants on assignment. visitJSReferenceList checks each
 * resolved class in a list, reports any circular reference, and then calls checkImplementedMethods
 * and checkOverriddenMethods. These two are empty here, so subclasses supply those checks. Every
 * error goes through myProblemReporter, which comes from the superclass.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public abstract class TypedJSAnnotatingVisitor extends JSAnnotatingVisitor {
  public TypedJSAnnotatingVisitor(@NotNull final PsiElement psiElement, @NotNull final AnnotationHolder holder) {
    super(psiElement, holder);
  }

  /**
   * Prefers the access modifier's node as the error target, falling back to the function's name
   * identifier when there is no attribute list or no modifier.
   */
  protected static ASTNode findElementForAccessModifierError(@NotNull final JSFunction o, final JSAttributeList attributeList) {
    if (attributeList != null) {
      final PsiElement accessTypeElement = attributeList.findAccessTypeElement();

      if (accessTypeElement != null) {
        return accessTypeElement.getNode();
      }
    }
    return o.findNameIdentifier();
  }

  @Override
  public void visitJSReferenceList(final JSReferenceList referenceList) {
    // The list's parent is cast to a class; artificial classes built only to hold a reference list
    // are skipped.
    final JSClass jsClass = (JSClass)referenceList.getParent();
    if (JSResolveUtil.isArtificialClassUsedForReferenceList(jsClass)) {
      return;
    }

    final boolean isExtends = jsClass.getExtendsList() == referenceList;
    final boolean isImplements = jsClass.getImplementsList() == referenceList;

    // An interface using implements gets an error with a quick fix that swaps the keyword to
    // extends, and no further checks run.
    if (isImplements && jsClass.isInterface()) {
      myProblemReporter.registerGenericError(referenceList,
                                             JSBundle.message("javascript.validation.message.implements.for.interface.not.allowed"),
                                             JSFixFactory.getInstance().replaceImplementsKeywordByExtendsFix(referenceList));
      return;
    }

    // These sets let each expression be reported at most once per kind of error, even when it
    // resolves to several classes.
    final Set<JSExpression> hasErrorExpressions = ContainerUtil.newHashSet();
    final Set<JSExpression> hasCircularErrorErrorExpressions = ContainerUtil.newHashSet();
    for(Pair<JSReferenceListMember, Collection<JSClass>> pair: referenceList.getResolvedExpressions()) {
      final JSExpression expr = pair.first.getExpression();

      for (JSClass clazz : pair.getSecond()) {
        // Once an expression has failed its extends or implements check, its remaining resolved
        // classes are not checked again for that error.
        if (isImplements && !hasErrorExpressions.contains(expr)) {
          if (!checkImplementsRef(clazz, expr)) hasErrorExpressions.add(expr);
        }
        else if (isExtends && !hasErrorExpressions.contains(expr)) {
          if (!checkExtendsRef(jsClass, clazz, expr)) hasErrorExpressions.add(expr);
        }

        // A list entry resolving to the class itself is circular; the quick fix removes the whole
        // reference list node.
        if (clazz == jsClass && !hasCircularErrorErrorExpressions.contains(expr)) {
          myProblemReporter.registerGenericError(expr,
                                                 JSBundle.message("javascript.validation.message.circular.dependency"),
                                                 JSFixFactory.getInstance().removeASTNodeFix("javascript.fix.remove.circular.dependency", referenceList.getNode())
          );
          hasCircularErrorErrorExpressions.add(expr);
        }
      }
    }
    // Implemented methods are checked for implements lists, and for extends lists only in
    // TypeScript.
    if (isImplements || (isExtends && DialectDetector.isTypeScript(jsClass))) {
      checkImplementedMethods(jsClass, new SimpleErrorReportingClient());
    }
    if (isExtends) checkOverriddenMethods(jsClass);
  }

  protected boolean checkExtendsRef(final JSClass jsClass, final JSClass clazz, final JSExpression expr) {
    // Class must extend class and interface must extend interface; the message names the kind that
    // the extending class expects.
    if (clazz.isInterface() != jsClass.isInterface()) {
      myProblemReporter.registerGenericError(expr,
                                             JSBundle.message(
                                               jsClass.isInterface() ? "javascript.validation.message.interface.name.expected.here" : "javascript.validation.message.class.name.expected.here")
      );
      return false;
    }
    return true;
  }

  protected boolean checkImplementsRef(final JSClass jsClass, final JSExpression expr) {
    // Only interfaces may appear in an implements list.
    if (!jsClass.isInterface()) {
      myProblemReporter.registerGenericError(expr, JSBundle.message("javascript.validation.message.interface.name.expected.here"));
      return false;
    }
    return true;
  }

  protected void checkImplementedMethods(@NotNull final JSClass jsClass, final ErrorReportingClient reportingClient) {
  }

  protected void checkOverriddenMethods(final JSClass aClass) {
  }

  @Override
  protected boolean checkAssignmentToConst(@NotNull final JSReferenceExpression lExpr) {
    final PsiElement resolved = lExpr.resolve();
    if (resolved instanceof JSVariable && ((JSVariable)resolved).isConst() ||
        resolved instanceof JSField && ((JSField)resolved).isConst() ||
        resolved instanceof JSFunction && ((JSFunction)resolved).isGetProperty()
      ) {
      if (isConstAssignable(lExpr, resolved)) return false;
      PsiElement place = lExpr.getReferenceNameElement();
      // Falls back to the whole expression when it has no name element to mark.
      if (place == null) place = lExpr;
      myProblemReporter.registerGenericError(place, JSBundle.message("javascript.validation.message.assignment.to.const"));
      return true;
    } else {
      return super.checkAssignmentToConst(lExpr);
    }
  }
}
