/*
 * Rewrites a for-in loop as a for-of loop by editing its text. findIndexUsages walks the loop body
 * and collects every read of the loop variable, and it gives up if any read is not an index into
 * the iterated collection. Both isAvailable and invoke call it, so invoke checks the tree again as
 * it is at that moment. invoke then copies the body text and puts the bare variable name in place
 * of each collected access. It parses the result into a new statement that replaces the loop,
 * which relies on the usages being in text order.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.intentions.JSConvertToForEachIntention;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns {@code for (k in a) { f(a[k]); }} into {@code for (k of a) { f(k); }}. Offered only when the
 * loop variable is read nowhere but as an index of the iterated collection, and never written
 * through it.
 */
public class ES6ConvertForInToForOfQuickFix extends LocalQuickFixAndIntentionActionOnPsiElement {
  public ES6ConvertForInToForOfQuickFix(@NotNull JSForInStatement statement) {
    super(statement);
  }

  @Override
  public @NotNull String getText() {
    return JavaScriptBundle.message("js.convert.for.in.to.for.of.quick.fix.name");
  }

  @Override
  public @NotNull String getFamilyName() {
    return getText();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
    // The start element can have been removed or reparsed by edits since the fix was created, so
    // its validity is checked before the tree is walked.
    PsiElement element = getStartElement();
    // An empty list still counts as convertible: a body that never mentions the variable is
    // rewritten with only "in" changed to "of".
    return element instanceof JSForInStatement && element.isValid() && findIndexUsages((JSForInStatement)element) != null;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull PsiFile file, @Nullable Editor editor,
                     @NotNull PsiElement startElement, @NotNull PsiElement endElement) {
    if (!(startElement instanceof JSForInStatement)) return;
    JSForInStatement loop = (JSForInStatement)startElement;
    // The check is repeated because the document may have changed between the availability test
    // and the invocation.
    List<JSIndexedPropertyAccessExpression> usages = findIndexUsages(loop);
    if (usages == null) return;
    // findIndexUsages returned non-null, which it does only when this name is non-null.
    String varName = JSConvertToForEachIntention.getForInVarName(loop).getFirst();
    JSStatement body = loop.getBody();
    JSExpression collection = loop.getCollectionExpression();
    JSVarStatement declaration = loop.getVarDeclaration();
    // The head keeps the declaration keyword when there is one, so "let k" stays "let k" and a
    // bare "k" stays "k".
    String head = declaration != null ? declaration.getText() : loop.getVariableExpression().getText();

    // For example, "for (let k in arr) {...}" starts as "for (let k of arr) " before the body is
    // appended.
    StringBuilder text = new StringBuilder("for (").append(head).append(" of ").append(collection.getText()).append(") ");
    String bodyText = body.getText();
    // Usage offsets are file offsets, so subtracting the body's start gives positions in bodyText;
    // copied is the first body character not yet appended.
    int bodyStart = body.getTextRange().getStartOffset();
    int copied = 0;
    for (JSIndexedPropertyAccessExpression usage : usages) {
      // Trace: body "{ f(a[k]); }" starts at 100 and a[k] spans 104 to 108, so "{ f(" (0 to 4) is
      // appended, then "k", and copied becomes 8.
      text.append(bodyText, copied, usage.getTextRange().getStartOffset() - bodyStart).append(varName);
      copied = usage.getTextRange().getEndOffset() - bodyStart;
    }
    // The tail after the last usage, "); }" in the example, completes the body; with no usages the
    // whole body is copied unchanged.
    text.append(bodyText.substring(copied));
    // The new statement is parsed with the old loop as context and takes its place in the tree.
    loop.replace(JSPsiElementFactory.createJSStatement(text.toString(), loop));
  }

  /**
   * The accesses {@code collection[var]} in the body, in text order, or null when the loop variable
   * is used otherwise, an access is written to, or the loop lacks a part.
   */
  private static @Nullable List<JSIndexedPropertyAccessExpression> findIndexUsages(@NotNull JSForInStatement loop) {
    // Loops for which isForEach holds are never offered.
    if (loop.isForEach()) return null;
    String varName = JSConvertToForEachIntention.getForInVarName(loop).getFirst();
    JSExpression collection = loop.getCollectionExpression();
    JSStatement body = loop.getBody();
    // Any missing piece makes the loop ineligible rather than failing later in invoke.
    if (varName == null || collection == null || body == null) return null;
    if (loop.getVarDeclaration() == null && loop.getVariableExpression() == null) return null;
    String collectionText = collection.getText();
    List<JSIndexedPropertyAccessExpression> usages = new ArrayList<>();
    // A one-element array lets the anonymous visitors set the flag, since a captured local must be
    // effectively final.
    boolean[] other = {false};
    new JSRecursiveWalkingElementVisitor() {
      @Override
      public void visitJSReferenceExpression(JSReferenceExpression node) {
        // A qualified reference such as obj.k, or one with a different name, is not the loop
        // variable; walking continues into its children.
        if (node.getQualifier() != null || !varName.equals(node.getReferenceName())) {
          super.visitJSReferenceExpression(node);
          return;
        }
        PsiElement parent = node.getParent();
        // The collection is matched by exact text, so "arr" and "this.arr" differ; the access must
        // not be an assignment target, as in a[k] = v, where the parent is a definition
        // expression.
        if (parent instanceof JSIndexedPropertyAccessExpression &&
            node.equals(((JSIndexedPropertyAccessExpression)parent).getIndexExpression()) &&
            ((JSIndexedPropertyAccessExpression)parent).getQualifier() != null &&
            collectionText.equals(((JSIndexedPropertyAccessExpression)parent).getQualifier().getText()) &&
            !(parent.getParent() instanceof JSDefinitionExpression)) {
          usages.add((JSIndexedPropertyAccessExpression)parent);
        }
        else {
          // Any other read, such as log(k) or other[k], leaves the loop as it is.
          other[0] = true;
        }
      }

      // Only a function declaration gets this stricter walk; super is not called, so the outer
      // visitor never descends into it.
      @Override
      public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
        // a nested function may shadow the name; any use of the name there keeps the loop as it is
        new JSRecursiveWalkingElementVisitor() {
          @Override
          public void visitJSReferenceExpression(JSReferenceExpression ref) {
            if (ref.getQualifier() == null && varName.equals(ref.getReferenceName())) other[0] = true;
            super.visitJSReferenceExpression(ref);
          }
        }.visitElement(node);
      }
    }.visitElement(body);
    // A single disqualifying read discards all collected usages.
    return other[0] ? null : usages;
  }
}
