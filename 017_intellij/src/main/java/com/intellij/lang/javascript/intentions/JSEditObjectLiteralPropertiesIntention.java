/*
 * Turns the values of an object literal into an inline live template, so the user can tab through
 * the values and retype them in place. findLiteral locates the literal from a brace at or beside
 * the caret, and isAvailable requires the literal to have at least one property. invoke walks the
 * literal, marks each editable value as a template variable preset to its current text, and starts
 * the template in the editor.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.template.TemplateBuilderImpl;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSEditObjectLiteralPropertiesIntention extends JavaScriptIntention {

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    JSObjectLiteralExpression expression = findLiteral(element);
    assert expression != null;
    TemplateManager templateManager = TemplateManager.getInstance(project);
    TemplateBuilderImpl builder = new TemplateBuilderImpl(expression);
    addVarsFromExpression(expression, builder);
    templateManager.startTemplate(editor, builder.buildInlineTemplate());
  }

  /**
   * Recurses through nested object and array literals. Literal expressions, the identifier
   * undefined and empty arrays become variables, while calls and other references stay fixed. For
   * example, {a: 1, b: [], c: f()} yields variables for 1 and [] only. A property with no value
   * passes null, which matches no branch and is skipped.
   */
  private static void addVarsFromExpression(JSExpression expression, TemplateBuilderImpl builder) {
    if (expression instanceof JSLiteralExpression) {
      builder.replaceElement(expression, new ConstantNode(expression.getText()), true);
    }else if (expression instanceof JSReferenceExpression && "undefined".equals(expression.getText()) ) {
      builder.replaceElement(expression, new ConstantNode(expression.getText()), true);
    }
    JSObjectLiteralExpression properties = ObjectUtils.tryCast(expression, JSObjectLiteralExpression.class);
    if (properties != null) {
      JSProperty[] children = properties.getProperties();
      for (JSProperty child : children) {
        addVarsFromExpression(child.getValue(), builder);
      }
    }
    JSArrayLiteralExpression array = ObjectUtils.tryCast(expression, JSArrayLiteralExpression.class);
    if (array != null) {
      JSExpression[] expressions = array.getExpressions();
      if (expressions.length == 0) {
        builder.replaceElement(expression, new ConstantNode(expression.getText()), true);
      }
      else {
        for (JSExpression arrayElement : expressions) {
          addVarsFromExpression(arrayElement, builder);
        }
      }
    }
  }

  @Nullable
  private static JSObjectLiteralExpression findLiteral(@NotNull PsiElement element) {
    // When the element is not a leaf, its previous sibling and then its next sibling are tried
    // instead. The chosen leaf must be a brace whose parent is an object literal; otherwise the
    // result is null.
    if (!(element instanceof LeafPsiElement) ) {
      PsiElement original = element;
      if (!((element = original.getPrevSibling()) instanceof LeafPsiElement)) {
        if (!((element = original.getNextSibling()) instanceof LeafPsiElement)) {
          return null;
        }
      }
    }

    IElementType elementType = ((LeafPsiElement)element).getElementType();

    if (!isBrace(elementType)) return null;
    return ObjectUtils.tryCast(element.getParent(), JSObjectLiteralExpression.class);
  }

  private static boolean isBrace(IElementType elementType) {
    return elementType == JSTokenTypes.LBRACE || elementType == JSTokenTypes.RBRACE;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    JSObjectLiteralExpression literal = findLiteral(element);
    // An empty literal such as {} has no values to edit, so the action is not offered.
    return literal != null && literal.getProperties().length > 0;
  }

  @NotNull
  @Override
  public String getText() {
    // The action text is the same as the family name.
    return getFamilyName();
  }

  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  @Override
  public String getFamilyName() {
    return JSBundle.message("js.edit.object.literal");
  }
}
