/*
 * Reports TypeScript type errors at error level through the shared type inspection visitor,
 * restricted by isAcceptable to elements that are not references or whose reference resolves
 * strictly. It also checks class heritage lists. For each member of a non-interface class's
 * extends list that resolves to no class, it resolves the expression as a constructor source. It
 * then registers at most one problem saying why the member cannot be extended, or none when the
 * member yields a record type through construction. Problems are registered through the type
 * checker of each expression.
 */
package com.intellij.lang.typescript.inspections;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptAnnotatorCheckerProvider;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6ReferenceList;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6ReferenceListImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.validation.TypeScriptTypeInspectionVisitor;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class TypeScriptValidateTypesInspection extends JSInspection {
  public static final String SHORT_NAME = calcShortNameFromClass(TypeScriptValidateTypesInspection.class);

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("typescript.validate.types.inspection.name");
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.ERROR;
  }

  @Override
  @NotNull
  protected JSElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    // Unlike the weak-warning variant, the checker provider here is chosen for the holder's file.
    final TypeScriptAnnotatorCheckerProvider p = TypeScriptAnnotatorCheckerProvider.getCheckerProvider(holder.getFile());

    final TypeScriptTypeInspectionVisitor visitor = new TypeScriptTypeInspectionVisitor(holder, p) {
      @Override
      protected boolean isAcceptable(@NotNull PsiElement element) {
        if (!DialectDetector.isTypeScript(element)) return false;
        if (element instanceof JSCallExpression) {
          element = ((JSCallExpression)element).getMethodExpression();
        }
        // This is the exact complement of the weak-warning inspection's test for references:
        // strictly resolving references and calls are handled here, non-strict ones there.
        // Non-reference elements are always accepted once the dialect is TypeScript.
        return !(element instanceof JSReferenceExpression) || TypeScriptUtil.resolveIsStrict(((JSReferenceExpression)element));
      }

      @Override
      public void visitJSReferenceList(JSReferenceList referenceList) {
        if (!isAcceptable(referenceList)) return;

        // The cast is unchecked, so the list is expected to sit directly under a class
        // declaration.
        JSClass clazz = (JSClass)referenceList.getParent();
        // This is an identity comparison, so any list other than the class's own extends list
        // yields false.
        boolean isExtendsList = clazz.getExtendsList() == referenceList;
        for (Pair<JSReferenceListMember, Collection<JSClass>> resolved : referenceList.getResolvedExpressions()) {
          final JSExpression expression = resolved.first.getExpression();
          final Collection<JSClass> second = resolved.getSecond();

          // Only members that resolved to no classes are examined; members with at least one
          // resolved class get no report here.
          if (second.isEmpty()) {
            checkNotResolvedReferenceListExpression(clazz, expression,  isExtendsList);
          }
        }
      }

      private void checkNotResolvedReferenceListExpression(@NotNull final JSClass jsClass,
                                                           @NotNull final JSExpression expression,
                                                           final boolean extendsList) {
        // Interfaces and lists other than the extends list are never checked for a constructor.
        if (jsClass.isInterface() || !extendsList) return;

        ES6ReferenceListImpl.ClassExpressionResolve resolveInfo = ES6ReferenceListImpl.resolveExpression(expression);

        // A circular heritage is reported on its own and ends the check before any resolved type
        // is looked at.
        if (resolveInfo.constructorError == ES6ReferenceList.Errors.CIRCLE) {
          getTypeChecker(expression).registerProblem(expression, JSBundle.message(ES6ReferenceList.Errors.CIRCLE.getString()),
                                                     ProblemHighlightType.GENERIC_ERROR);
          return;
        }

        JSType tParent = ContainerUtil.getFirstItem(resolveInfo.types);
        // A missing type, a null type or a generic parameter gives no report, so class B extends
        // T, with T a type parameter, is left alone.
        if (tParent == null || tParent instanceof JSNullType || tParent instanceof JSGenericParameterImpl) return;

        final ES6ReferenceList.Errors error = resolveInfo.constructorError;

        // A null error is reported the same way as NO_CONSTRUCTOR, with the presentable text of
        // the first resolved type in the message.
        if (error == null || error == ES6ReferenceList.Errors.NO_CONSTRUCTOR) {
          getTypeChecker(expression).registerProblem(
              expression,
              JSBundle.message(ES6ReferenceList.Errors.NO_CONSTRUCTOR.getString(), tParent.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
              ProblemHighlightType.GENERIC_ERROR);
        }
        else if(error == ES6ReferenceList.Errors.NO_COUNT_TYPE_ARGUMENTS || error == ES6ReferenceList.Errors.MANY_CONSTRUCTORS_WITH_DIFF_TYPES) {
          getTypeChecker(expression).registerProblem(expression, JSBundle.message(error.getString()), ProblemHighlightType.GENERIC_ERROR);
        }
        else if (error == ES6ReferenceList.Errors.NO_ERROR){
          JSType type = ContainerUtil.getFirstItem(resolveInfo.types);

          if(type instanceof JSFunctionTypeImpl) {
            JSType newType = JSTypeUtils.getNewOrReturnType(type, true);

            if(newType instanceof JSRecordType) {
              return;
            }
          }
          // type is the same first item as tParent, which the earlier check already proved
          // non-null.
          assert type != null;
          getTypeChecker(expression).registerProblem(expression, JSBundle.message(ES6ReferenceList.Errors.IS_NO_CLASS.getString(), type.getTypeText(JSType.TypeTextFormat.PRESENTABLE)),
                                                     ProblemHighlightType.GENERIC_ERROR);
        }
      }
    };

    return visitor;
  }
}
