/*
 * Warns when a return inside a constructor-like function yields a primitive, null or undefined
 * value, and offers to add a JSDoc @return tag declaring that type. Each return statement is
 * checked on its own. It is skipped in non-JavaScript dialects, outside constructors, and where
 * the function already has an explicitly declared return type. The fix receives the type's text at
 * inspection time and writes it into the enclosing function's doc comment.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.ContextResolver;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class JSConstructorReturnsPrimitiveInspection extends JSInspection {

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.constructor.returns.primitive.inspection.name");
  }
  
  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(final ProblemsHolder holder, final LocalInspectionToolSession session) {
    return new JSElementVisitor() {

      @Override
      public void visitJSReturnStatement(final JSReturnStatement node) {
        final DialectOptionHolder dialect = DialectDetector.dialectOfFile(node.getContainingFile());
        // A null dialect is not treated as a reason to skip. Only a known dialect that is not
        // JavaScript stops the check.
        if (dialect != null && !dialect.isJavaScript()) return;

        super.visitJSReturnStatement(node);

        // Uses the nearest enclosing function, so a return inside a nested function is judged by
        // that inner function, not the outer constructor.
        JSFunction function = PsiTreeUtil.getParentOfType(node, JSFunction.class);
        if (function == null) return;

        String name = function.getName();
        // A function qualifies if the resolver deems it definitely a constructor or if its name
        // passes JSSymbolUtil's constructor-name test.
        if (!ContextResolver.isDefinitivelyConstructor(function) && !JSSymbolUtil.isConstructorName(name)) {
          return;
        }

        JSType returnType = function.getReturnType();
        JSTypeSource typeSource = returnType == null ? null : returnType.getSource();
        // An explicitly declared return type suppresses the warning, so the check defers to a type
        // the author stated.
        if (typeSource != null && typeSource.isExplicitlyDeclared()) return;

        JSExpression expression = node.getExpression();
        JSType type = JSResolveUtil.getExpressionJSType(expression);

        // The && binds first, so this reads (primitive type that isPrimitive()) || null type ||
        // undefined type.
        if (type instanceof JSPrimitiveType && ((JSPrimitiveType)type).isPrimitive() || type instanceof JSNullType ||
            type instanceof JSUndefinedType
           ) {
          holder.registerProblem(node,
                                 JSBundle.message("js.constructor.returns.primitive.inspection.problem"),
                                 new SetJSDocReturnTypeFix(JSTypeUtils.getNonValueTypeText(type))
          );
        }
      }
    };
  }

  private static class SetJSDocReturnTypeFix implements LocalQuickFix {
    private final String myType;

    private SetJSDocReturnTypeFix(String type) {
      myType = type;
    }

    @Override
    @NotNull
    public String getName() {
      return JSBundle.message("js.constructor.returns.primitive.inspection.quickfix", myType);
    }

    @NotNull
    public String getFamilyName() {
      return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiElement element = descriptor.getPsiElement();

      PsiFile file = element.getContainingFile();
      if (!FileModificationService.getInstance().prepareFileForWrite(file)) return;

      final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
      // Takes the nearest function enclosing the flagged return statement, the same one the
      // visitor judged.
      JSFunction function = PsiTreeUtil.getParentOfType(element, JSFunction.class);
      if (document == null || function == null) return;

      // A type text of number, for example, produces the tag text "return {number}".
      List<String> tagsToCreate = Collections.singletonList("return {" + myType + "}");
      JSDocumentationUtils.createOrUpdateTagsInDocComment(function, document, tagsToCreate, null, null);
      // Commits the edited document so the PSI matches the inserted tag.
      PsiDocumentManager.getInstance(project).commitDocument(document);
    }
  }
}
