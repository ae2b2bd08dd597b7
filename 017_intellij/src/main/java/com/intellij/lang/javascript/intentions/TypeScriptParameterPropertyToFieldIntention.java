/*
 * Turns a TypeScript constructor parameter property, meaning a parameter marked readonly or with
 * an explicit access modifier, into an ordinary class field plus an assignment in the constructor.
 * For example, constructor(private x: number) {} gets a field private x: number; placed just
 * before the constructor and a this.x = x; statement in its body, and the parameter is reduced to
 * x: number. invoke relies through its assertions on isAvailable having accepted the element.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class TypeScriptParameterPropertyToFieldIntention extends JavaScriptIntention implements LowPriorityAction {
  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element)
    throws IncorrectOperationException {
    // These assertions hold because isAvailable required the parameter to sit directly in a
    // constructor's parameter list, inside a class.
    JSParameter param = PsiTreeUtil.getParentOfType(element, JSParameter.class);
    assert param != null;
    // The field text is the parameter's full source plus a semicolon, so modifiers and type
    // annotation carry over. It must be taken before the parameter is stripped below, or the field
    // would lose its modifiers.
    ASTNode newMember = JSChangeUtil.createClassMemberFromText(
      project,
      param.getText() + ";",
      DialectDetector.languageDialectOfElement(element)
    );
    JSFunction f = PsiTreeUtil.getParentOfType(param, JSFunction.class);
    assert f != null;
    JSClass clazz = PsiTreeUtil.getParentOfType(param, JSClass.class);
    assert clazz != null;
    clazz.addBefore(newMember.getPsi(), f);
    JSSourceElement[] body = f.getBody();
    // Assumes the constructor has exactly one block body.
    assert body.length == 1;
    assert body[0] instanceof JSBlockStatement;
    JSBlockStatement blockStatement = (JSBlockStatement) body[0];
    JSStatement[] statements = blockStatement.getStatements();
    PsiElement assignment = JSChangeUtil.createStatementFromTextWithContext(
      "this." + param.getName() + " = " + param.getName() + ";", f).getPsi();
    PsiElement newElement = null;
    // With an empty body, the assignment goes after the block's first child, the opening brace, so
    // it becomes the first statement.
    if (statements.length == 0) {
      newElement = blockStatement.addAfter(assignment, blockStatement.getFirstChild());
    } else {
      // The assignment must follow super(...), since this cannot be used before the super call in
      // a derived class constructor. Only the block's direct statements are scanned, and the
      // assignment is added after each super call statement found.
      boolean superFound = false;
      for (JSStatement statement : statements) {
        if (statement instanceof JSExpressionStatement) {
          JSExpression expression = ((JSExpressionStatement) statement).getExpression();
          if (expression instanceof JSCallExpression) {
            JSExpression methodExpression = ((JSCallExpression) expression).getMethodExpression();
            if (methodExpression instanceof JSSuperExpression) {
              superFound = true;
              newElement = blockStatement.addAfter(assignment, statement);
            }
          }
        }
      }
      if (!superFound) {
        // Without a super call, the assignment becomes the first statement of the body.
        newElement = blockStatement.addAfter(assignment, blockStatement.getFirstChild());
      }
    }

    assert newElement != null;
    // Only the inserted assignment is reformatted.
    FormatFixer.create(newElement, FormatFixer.Mode.Reformat).fixFormat();

    // The access modifier and readonly are removed from the parameter, which makes it a plain
    // parameter. The wrapper's edits reach the PSI only when applyTo runs.
    JSAttributeListWrapper wrapperForParam = new JSAttributeListWrapper(param);
    wrapperForParam.removeAccessModifier();
    wrapperForParam.removeOriginalAttributes();
    wrapperForParam.overrideModifier(JSAttributeList.ModifierType.READONLY, false);
    wrapperForParam.applyTo(param);
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!super.isAvailable(project, editor, element)) return false;
    JSParameter param = PsiTreeUtil.getParentOfType(element, JSParameter.class);
    if (param == null || !DialectDetector.isTypeScript(param)) return false;

    PsiElement parent = param.getParent();
    if (!(parent instanceof JSParameterList)) {
      return false;
    }
    PsiElement parentParent = parent.getParent();
    // Parameter properties exist only on constructors, so parameters of other functions are
    // refused.
    if (!(parentParent instanceof JSFunction) || !((JSFunction) parentParent).isConstructor()) {
      return false;
    }

    JSAttributeList attributeList = param.getAttributeList();
    // A readonly modifier or an explicit access modifier is what marks a parameter property; a
    // plain parameter is refused.
    return attributeList != null &&
      (attributeList.hasModifier(JSAttributeList.ModifierType.READONLY) || attributeList.getExplicitAccessType() != null);
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    // The family name and the text use the same message.
    return JSBundle.message("ts.convert.parameter.property.to.field");
  }

  @NotNull
  @Override
  public String getText() {
    return JSBundle.message("ts.convert.parameter.property.to.field");
  }
}
