package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringObject;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.regex.Pattern;

/**
 * Rewrites a CommonJS {@code require} as an ES6 import: {@code require('m');} becomes
 * {@code import 'm';}, {@code const x = require('m');} becomes {@code import x from 'm';} and
 * {@code const {a, b: c} = require('m');} becomes {@code import {a, b as c} from 'm';}. Any other
 * shape (a require inside an expression, several declarations in one statement, nested
 * destructuring) is left as it is.
 */
public class ES6ConvertRequireIntoImportQuickFix extends LocalQuickFixOnPsiElement {
  private static final Pattern FLAT_OBJECT_PATTERN =
    Pattern.compile("\\{\\s*[\\w$]+(\\s*:\\s*[\\w$]+)?(\\s*,\\s*[\\w$]+(\\s*:\\s*[\\w$]+)?)*\\s*,?\\s*}");

  public ES6ConvertRequireIntoImportQuickFix(@NotNull JSCallExpression call) {
    super(call);
  }

  @Override
  public @NotNull String getText() {
    return JavaScriptBundle.message("js.convert.require.into.es6.import.quick.fix.name");
  }

  @Override
  public @NotNull String getFamilyName() {
    return getText();
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @NotNull PsiElement startElement,
                     @NotNull PsiElement endElement) {
    if (!(startElement instanceof JSCallExpression)) return;
    JSCallExpression call = (JSCallExpression)startElement;
    PsiElement statement = getReplacedStatement(call);
    String importText = createImportText(call);
    if (statement == null || importText == null) return;
    statement.replace(JSPsiElementFactory.createJSSourceElement(importText, statement));
  }

  /** The statement the import takes the place of: the expression statement or the declaration. */
  private static @Nullable PsiElement getReplacedStatement(@NotNull JSCallExpression call) {
    PsiElement parent = call.getParent();
    if (parent instanceof JSExpressionStatement) return parent;
    return parent instanceof JSInitializerOwner ? parent.getParent() : null;
  }

  /** The import statement's text, or null when the require has a shape this fix does not convert. */
  static @Nullable String createImportText(@NotNull JSCallExpression call) {
    JSExpression[] arguments = call.getArguments();
    if (!call.isRequireCall() || arguments.length != 1) return null;
    String module = arguments[0].getText();
    PsiElement parent = call.getParent();
    if (parent instanceof JSExpressionStatement) return "import " + module + ";";
    if (!(parent instanceof JSInitializerOwner) || ((JSInitializerOwner)parent).getInitializer() != call) return null;
    PsiElement statement = parent.getParent();
    if (!(statement instanceof JSVarStatement) ||
        PsiTreeUtil.getChildrenOfTypeAsList(statement, JSInitializerOwner.class).size() != 1) {
      return null;
    }
    String binding = null;
    if (parent instanceof JSDestructuringElement) {
      PsiElement target = ((JSDestructuringElement)parent).getTarget();
      if (target instanceof JSDestructuringObject && FLAT_OBJECT_PATTERN.matcher(target.getText()).matches()) {
        binding = target.getText().replaceAll("\\s*:\\s*", " as ");
      }
    }
    else if (parent instanceof JSVariable) {
      binding = ((JSVariable)parent).getName();
    }
    return binding == null ? null : "import " + binding + " from " + module + ";";
  }
}
