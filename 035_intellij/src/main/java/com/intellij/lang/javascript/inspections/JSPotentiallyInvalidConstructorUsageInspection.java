/*
 * Reports JavaScript `new` expressions, plain calls and `X.prototype` accesses whose target looks
 * like the wrong kind of function, and offers to insert `new` before a constructor-like function
 * that is called without it. A visitor handles each of these node kinds. All three share
 * mayHaveProblem, which drops targets it cannot judge: parameters, function expressions, classes,
 * ECMAScript 4 static methods, functions with declared return types, and chains rooted at `this`
 * or at a variable. The `new` and prototype paths then pick a message key from
 * getConstructorProblemKey, whose behaviour depends on the single checkbox option. The call path
 * attaches InsertNewFix, which rewrites the call's text with a `new ` prefix.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.ui.SingleCheckboxOptionsPanel;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSInheritedLanguagesHelper;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.lang.javascript.validation.fixes.FixAndIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.codeStyle.CodeStyleManager;

import java.util.Arrays;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSPotentiallyInvalidConstructorUsageInspection extends JSInspection {
  /**
   * When true, a call to an uppercase-named function that references `this` is treated as a
   * constructor call, and a lowercase name used with new or prototype is reported. When false, any
   * new or prototype target that is not definitely a constructor is reported, whatever its case.
   */
  public boolean myConsiderUppercaseFunctionsToBeConstructors = true;

  @NotNull
  @Override
  protected JSElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSNewExpression(final JSNewExpression node) {
        if (mayHaveProblem(node)) {
          // mayHaveProblem returns true only when the method expression is a
          // JSReferenceExpression, which is what makes this cast hold.
          JSReferenceExpression methodRefExpr = (JSReferenceExpression)node.getMethodExpression();
          String name = methodRefExpr == null ? null : methodRefExpr.getReferenceName();

          if (!StringUtil.isEmpty(name)) {
            String messageKey = getConstructorProblemKey(methodRefExpr, name);

            if (messageKey != null) {
              PsiElement element = methodRefExpr.getReferenceNameElement();
              // Highlights the name identifier when there is one, otherwise the whole reference.
              holder.registerProblem(element != null ? element : methodRefExpr, JavaScriptBundle.message(messageKey));
            }
          }

        }
      }

      @Override
      public void visitJSCallExpression(final JSCallExpression node) {
        if (mayHaveProblem(node)) {
          // Only calls that the language helper treats as constructor calls made without `new` go
          // any further.
          if (!JSInheritedLanguagesHelper.constructorCallWithoutNewActual(node)) return;

          JSReferenceExpression methodRefExpr = (JSReferenceExpression)node.getMethodExpression();
          // Qualified calls such as `a.Foo()` are never reported by this path.
          if (methodRefExpr == null || methodRefExpr.getQualifier() != null) return;
          String name = methodRefExpr.getReferenceName();

          // `Object(...)` and `Boolean(...)` are ordinary without `new`; Number, String and Error
          // are already excluded in mayHaveProblem.
          if (!StringUtil.isEmpty(name) && !("Object".equals(name) || "Boolean".equals(name))) {
            JSFunction resolve = JSPsiImplUtils.getPossibleFunction(methodRefExpr.resolve());

            if (resolve == null) return;

            // For example, `function Point(){ this.x = 1 }` called as `Point()` counts when the
            // option is on, through the name and `this` check. A function that is definitely a
            // constructor counts whatever the option says.
            boolean constructorProblem = (JSSymbolUtil.isConstructorName(name) && myConsiderUppercaseFunctionsToBeConstructors &&
                                         resolve.isReferencesThis()) || JSSymbolUtil.isDefinitelyConstructor(resolve);

            // The flag is cleared when the function allows invocation without `new` or declares a
            // return type, since then the call is used for its value.
            if (constructorProblem && resolve.constructorCanBeInvokedWithoutNew()) {
              constructorProblem = false;
            } else if (constructorProblem && resolve.hasExplicitlyDeclaredReturnType()) {
              constructorProblem = false;
            }

            if (constructorProblem) {
              InsertNewFix insertNewFix = new InsertNewFix(node);
              PsiElement element = methodRefExpr.getReferenceNameElement();
              holder.registerProblem(element != null ? element : methodRefExpr, JavaScriptBundle.message("javascript.constructor.call.without.new.message"), insertNewFix);
            }
          }

        }
      }

      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        // Only `X.prototype` with a simple reference `X` is checked, and `X` gets the same checks
        // as a `new` target.
        if ("prototype".equals(node.getReferenceName())) {
          final JSExpression qualifier = node.getQualifier();
          if (qualifier instanceof JSReferenceExpression) {
            final JSReferenceExpression referenceExpression = ((JSReferenceExpression)qualifier);
            final String name = referenceExpression.getReferenceName();
            if (!StringUtil.isEmpty(name) && mayHaveProblem(referenceExpression)) {
              String messageKey = getConstructorProblemKey(referenceExpression, name);

              if (messageKey != null) {
                PsiElement element = referenceExpression.getReferenceNameElement();
                holder.registerProblem(element != null ? element : referenceExpression, JavaScriptBundle.message(messageKey));
              }
            }
          }
        }
      }

      private boolean mayHaveProblem(final JSCallExpression node) {
        JSExpression methodExpression = node.getMethodExpression();
        if (methodExpression instanceof JSReferenceExpression) {
          return mayHaveProblem((JSReferenceExpression) methodExpression);
        }
        return false;
      }
      
      private boolean mayHaveProblem(final JSReferenceExpression methodRefExpr) {
        PsiElement parent = methodRefExpr.getParent();
        // True only when the reference is the callee of a plain call. For a `new` target or the
        // qualifier of `.prototype`, it is false.
        final boolean isJustCallContext = parent instanceof JSCallExpression && !(parent instanceof JSNewExpression);

        if (isJustCallContext) {
          String name = methodRefExpr.getReferenceName();
          // Calling these built-ins without `new` is valid, so such calls are never reported.
          if ("Number".equals(name) || "String".equals(name) || "Error".equals(name)) return false;
        }

        // Any single resolve target of an excluded kind vetoes the whole reference, even when
        // other targets would qualify.
        for(ResolveResult r:methodRefExpr.multiResolve(false)) {
          PsiElement elt = r.getElement();

          if (elt != null) {
            JSType type = null;

            // If the target holds or denotes a function, the checks below apply to that function
            // instead.
            JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(elt,methodRefExpr,true);
            if (functionItem != null) elt = functionItem;

            if (elt instanceof JSVariable) {
              if (elt instanceof JSParameter) return false; // bail out for complex cases
              // Variables are only examined in ECMAScript 4 files, where they carry declared
              // types; elsewhere the reference is skipped.
              if (!elt.getContainingFile().getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) return false;
              type = ((JSVariable)elt).getJSType();
            }
            else if (elt instanceof JSFunctionExpression) {
              return false;
            }
            else if (elt instanceof JSFunction) {
              PsiElement eltParent = elt.getContext();
              // A function declared in a class, a package, or at the top level of an ECMAScript 4
              // file is treated as a static method when it is just called.
              if (eltParent instanceof JSClass ||
                  eltParent instanceof JSPackageStatement ||
                  eltParent instanceof JSFile &&
                  eltParent.getLanguage().isKindOf(JavaScriptSupportLoader.ECMA_SCRIPT_L4)) {
                if (isJustCallContext) return false; // it is static method. bail out...
              }
              if (((JSFunction)elt).hasExplicitlyDeclaredReturnType()) return false;
            } else if (elt instanceof JSClass) {
              return false;
            }
            // A variable whose type is the primitive function type or `Class` is skipped, because
            // its actual target cannot be known.
            if (type != null &&
                (type instanceof JSPrimitiveFunctionType ||
                 "Class".equals(type.getTypeText(JSType.TypeTextFormat.SIMPLE)))) return false;
          }
        }

        // Walks to the root of the qualifier chain, so `a.b.Foo` ends at `a`.
        PsiElement qualifier = methodRefExpr;

        while (qualifier instanceof JSReferenceExpression) {
          JSExpression newQualifier = ((JSReferenceExpression)qualifier).getQualifier();
          if (newQualifier == null) {
            break;
          }
          qualifier = newQualifier;
        }

        // A root that resolves to a variable, as in `obj.Foo`, is skipped. A root that resolves to
        // nothing or to something else keeps the reference under check.
        if (qualifier instanceof JSReferenceExpression && qualifier != methodRefExpr) {
          PsiElement resolve = ((JSReferenceExpression)qualifier).resolve();

          return !(resolve instanceof JSVariable);
        }
        if (qualifier instanceof JSThisExpression) return false;

        return true;
      }
    };
  }

  @Nullable
  private String getConstructorProblemKey(JSReferenceExpression methodRefExpr, String name) {
    // Unresolved references are never reported.
    final ResolveResult[] results = methodRefExpr.multiResolve(false);
    if (results.length == 0) {
      return null;
    }
    // Callers pass a non-empty name, so `charAt(0)` holds. For example, `new point()` with the
    // option on and no target that is definitely a constructor gets the lowercase message.
    final boolean lowerCasedConstructorProblem = Character.isLowerCase(name.charAt(0)) && myConsiderUppercaseFunctionsToBeConstructors &&
                                                 !definitelyHasConstructor(results);
    String messageKey = null;
    if (lowerCasedConstructorProblem) {
      messageKey = "javascript.constructor.with.lower.case.name.used.message";
    } else {
      // With the option on, an uppercase name or a definite constructor yields null. With it off,
      // any target that is not definitely a constructor is reported.
      boolean constructorProblem = !myConsiderUppercaseFunctionsToBeConstructors &&
                                   !definitelyHasConstructor(results);
      if (constructorProblem) {
        messageKey = "javascript.not.a.constructor.call.message";
      }
    }
    return messageKey;
  }

  private static boolean definitelyHasConstructor(final ResolveResult @NotNull [] results) {
    // Only valid resolve results count toward proving a constructor.
    return Arrays.stream(results).anyMatch(it -> it.isValidResult() && JSSymbolUtil.isDefinitelyConstructor(it.getElement()));
  }

  @Override
  public JComponent createOptionsPanel() {
    // The checkbox is bound to the field by its name string, so renaming the field requires
    // changing this literal.
    return new SingleCheckboxOptionsPanel(JavaScriptBundle.message("javascript.assume.uppercase.functions.to.be.constructors"),
                                      this, "myConsiderUppercaseFunctionsToBeConstructors");
  }

  private static class InsertNewFix extends FixAndIntentionAction {

    InsertNewFix(JSCallExpression node) {
      // Keeps a reference to the call so the fix can find it when applied.
      registerElementRefForFix(node, null);
    }

    @NotNull
    @Override
    public String getName() {
      return JavaScriptBundle.message("insert.new.keyword.fix.name");
    }

    @Override
    public boolean startInWriteAction() {
      // The fix replaces PSI, so it must run inside a write action.
      return true;
    }

    @Override
    protected void applyFix(Project project, PsiElement psiElement, @NotNull PsiFile file, @Nullable Editor editor) {
      CodeStyleManager.getInstance(project).performActionWithFormatterDisabled(() -> {
        // Parses `"new " + text` as a JSNewExpression in the element's context, so `Point(1, 2)`
        // becomes `new Point(1, 2)`. The formatter is disabled so the original spacing is kept.
        psiElement.replace(JSPsiElementFactory.createJSExpression("new " + psiElement.getText(), psiElement, JSNewExpression.class));
      });
    }
  }
}
