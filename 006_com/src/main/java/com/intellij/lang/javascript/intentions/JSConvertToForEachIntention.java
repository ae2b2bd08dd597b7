/*
 * Offers and performs the rewrite of a JavaScript for-in loop into a forEach call on the iterated
 * collection, when the loop variable is only used to index that same collection. isAvailable
 * checks the loop and stores the loop variable name in myVarName, and invoke reads it, so invoke
 * relies on isAvailable having run first on the same instance. invoke rebuilds the loop as text,
 * replacing each collection[index] access with one element name. It parses that text into a
 * statement and swaps it in for the loop. It then starts an inline template so the user can rename
 * the element everywhere at once.
 */
package com.intellij.lang.javascript.intentions;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateBuilderImpl;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.inspections.JSConvertLoopsUtils;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.IncorrectOperationException;

import gnu.trove.TIntArrayList;

import org.jetbrains.annotations.NotNull;

public class JSConvertToForEachIntention extends JavaScriptIntention {

  /**
   * Serves both as the default parameter text written into the callback and as the name of the
   * editable template variable.
   */
  private static final String ELEMENT_NAME = "element";
  /**
   * Template variable name for the later occurrences, which mirror the value typed for
   * ELEMENT_NAME.
   */
  private static final String OTHER_VARIABLE_NAME = "OtherVariable";
  /**
   * Returned by getForInVarName when the loop variable is not a single plain name; both parts are
   * null.
   */
  public static final Pair<String, PsiElement> NULL_PAIR = Pair.create(null, null);
  /**
   * Loop variable name found by the last isAvailable call; invoke uses it to find the accesses to
   * replace.
   */
  private String myVarName;

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    // The search stops at the nearest block, so a caret inside the braces of the loop body finds
    // that block rather than the loop, and the intention is not offered there.
    final JSStatement parent = PsiTreeUtil.getParentOfType(element, JSForInStatement.class, JSBlockStatement.class);
    if (!(parent instanceof JSForInStatement)) return false;
    final JSForInStatement forInStatement = (JSForInStatement)parent;
    // A for each...in loop already iterates values, so there is nothing to convert.
    if (forInStatement.isForEach()) return false;

    final boolean hasArrowFunctions = DialectDetector.hasFeature(element, JSLanguageFeature.ARROW_FUNCTIONS);
    myVarName = getForInVarName(forInStatement).first;
    if (myVarName == null) return false;
    final JSExpression collectionExpression = forInStatement.getCollectionExpression();
    if (collectionExpression == null) return false;
    if (JSConvertLoopsUtils.isObjectLiteral(collectionExpression)) return false;

    // the loop variable may only be used as an index of a property access
    final Ref<Boolean> allUsagesArePropertyAccess = Ref.create(Boolean.TRUE);
    // Set when the body uses this: a plain function callback would rebind this, while an arrow
    // function keeps the outer one.
    final Ref<Boolean> hasThisRef = Ref.create(Boolean.FALSE);
    final JSStatement body = forInStatement.getBody();
    if (body == null) return false;
    new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        // Only unqualified references with the loop variable's name count; obj.i names a different
        // property.
        if (node.getQualifier() != null || !myVarName.equals(node.getReferenceName())) return;
        PsiElement parent = node.getParent();
        if (!(parent instanceof JSIndexedPropertyAccessExpression)) {
          allUsagesArePropertyAccess.set(false);
          return;
        }
        final JSExpression qualifier = ((JSIndexedPropertyAccessExpression)parent).getQualifier();
        // The access must index the same collection, compared by source text: with collection arr,
        // arr[i] passes, but other[i] or a bare i fails.
        if (qualifier == null || !collectionExpression.getText().equals(qualifier.getText())) {
          allUsagesArePropertyAccess.set(false);
          return;
        }
      }

      @Override
      public void visitJSFunctionDeclaration(@NotNull final JSFunction node) {
        // a nested function may shadow the name; any use of the name there keeps the loop as it is
        new JSRecursiveWalkingElementVisitor() {
          @Override
          public void visitJSReferenceExpression(JSReferenceExpression ref) {
            // Unlike the outer visitor, this one calls super, so it reaches references at any
            // depth inside the nested function.
            if (ref.getQualifier() == null && myVarName.equals(ref.getReferenceName())) allUsagesArePropertyAccess.set(false);
            super.visitJSReferenceExpression(ref);
          }
        }.visitElement(node);
      }

      @Override
      public void visitJSThisExpression(final JSThisExpression node) {
        // The outer visitor does not descend into function declarations, so a this inside one is
        // not recorded here.
        hasThisRef.set(true);
      }
    }.visitElement(body);
    // With arrow functions a this reference keeps its meaning; otherwise any this blocks the
    // conversion.
    return allUsagesArePropertyAccess.get() && (hasArrowFunctions || !hasThisRef.get());
  }

  @NotNull
  public static Pair<String, PsiElement> getForInVarName(@NotNull final JSForInStatement forInStatement) {
    final JSVarStatement varStatement = forInStatement.getVarDeclaration();
    if (varStatement != null && varStatement.getVariables().length == 1 &&
        varStatement.equals(varStatement.getVariables()[0].getParent())) {
      return Pair.create(varStatement.getVariables()[0].getName(), varStatement.getVariables()[0]);
    }
    final JSExpression variableExpression = forInStatement.getVariableExpression();
    if (variableExpression instanceof JSDefinitionExpression) {
      final JSExpression expression = ((JSDefinitionExpression)variableExpression).getExpression();
      // A definition wrapping anything but a reference has no single name.
      if (!(expression instanceof JSReferenceExpression)) return NULL_PAIR;
      return Pair.create(expression.getText(), expression);
    }
    else if (variableExpression instanceof JSReferenceExpression && ((JSReferenceExpression)variableExpression).getQualifier() == null) {
      return Pair.create(variableExpression.getText(), variableExpression);
    }
    return NULL_PAIR;
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    final JSStatement parent = PsiTreeUtil.getParentOfType(element, JSForInStatement.class, JSBlockStatement.class);
    if (!(parent instanceof JSForInStatement)) return;

    final JSForInStatement forInStatement = (JSForInStatement)parent;
    final TIntArrayList occurrences = new TIntArrayList();
    final JSExpression collectionExpression = forInStatement.getCollectionExpression();
    if (collectionExpression == null) return;
    // The replacement statement is assembled as text here and parsed once at the end.
    final StringBuilder stringBuilder = new StringBuilder(collectionExpression.getText());
    final boolean hasArrowFunctions = DialectDetector.hasFeature(element, JSLanguageFeature.ARROW_FUNCTIONS);
    stringBuilder.append(".forEach(").append(hasArrowFunctions ? "" : "function(");
    // Offsets are recorded two characters into each inserted name so findElementAt lands on its
    // identifier leaf; with arrow functions and collection arr, the prefix arr.forEach( is 12
    // characters, giving 14.
    occurrences.add(stringBuilder.length() + 2);
    stringBuilder.append(ELEMENT_NAME).append(hasArrowFunctions ? " => " : ") ");

    final JSStatement body = forInStatement.getBody();
    if (body == null) return;
    final Ref<Integer> processedBody = Ref.create(0);
    final String bodyText = body.getText();
    new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        if (node.getQualifier() != null || !myVarName.equals(node.getReferenceName())) return;
        PsiElement parent = node.getParent();
        // isAvailable already rejected every other use, so each matching reference here sits in an
        // indexed access on the collection.
        assert parent instanceof JSIndexedPropertyAccessExpression;
        // Copies the body text between the previous replacement and this access, with offsets made
        // relative to the body start.
        stringBuilder.append(bodyText, processedBody.get(), parent.getTextRange().getStartOffset() - body.getTextRange().getStartOffset());
        occurrences.add(stringBuilder.length() + 2);
        stringBuilder.append(ELEMENT_NAME);
        // Skipping to the end of the whole access drops arr[i] and leaves element in its place, so
        // { s += arr[i]; } becomes { s += element; }.
        processedBody.set(parent.getTextRange().getEndOffset() - body.getTextRange().getStartOffset());
      }

      @Override
      public void visitJSFunctionDeclaration(@NotNull final JSFunction node) { }
    }.visitElement(body);
    // Appends the body text after the last replaced access, or the whole body if nothing was
    // replaced.
    stringBuilder.append(bodyText.substring(processedBody.get()));
    stringBuilder.append(");\n");
    final PsiElement forEachOrphan = JSPsiElementFactory.createJSStatement(stringBuilder.toString(), element);
    final PsiElement atOrphan = forEachOrphan.findElementAt(occurrences.get(0));
    // No leaf at the first recorded offset means the generated statement did not come out as
    // built, so the loop is left untouched.
    if (atOrphan == null) {
      CommonRefactoringUtil.showErrorHint(project, editor, "Cannot convert due to errors in source code", "Cannot convert", null);
      return;
    }
    final PsiElement forEach = forInStatement.replace(forEachOrphan);
    // Pending PSI changes are flushed to the document before the caret and the template use editor
    // offsets.
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(editor.getDocument());
    editor.getCaretModel().moveToOffset(forEach.getTextOffset());
    final TemplateBuilderImpl builder = new TemplateBuilderImpl(forEach);
    PsiElement at = forEach.findElementAt(occurrences.get(0));
    // The callback parameter becomes the editable variable, with default text element, and the
    // template always stops there.
    builder.replaceElement(at, ELEMENT_NAME, new ConstantNode(ELEMENT_NAME), true);
    for (int i = 1; i < occurrences.size(); i++) {
      // Later occurrences use the offset plus one, still inside the name, and copy whatever is
      // typed for the parameter without a stop of their own.
      builder.replaceElement(forEach.findElementAt(occurrences.get(i) + 1), OTHER_VARIABLE_NAME, ELEMENT_NAME, false);
    }

    final Template template = builder.buildInlineTemplate();
    TemplateManager.getInstance(project).startTemplate(editor, template);
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return JavaScriptBundle.message("js.convert.to.foreach.intention.name");
  }

  @NotNull
  @Override
  public String getText() {
    // Uses the same message as the family name.
    return JavaScriptBundle.message("js.convert.to.foreach.intention.name");
  }
}
