/*
 * Runs the doc comment fixer on stubbed PSI elements and a real document, then reads the document
 * text back. A doc comment documenting "@param x" sits before a function whose only parameter is
 * a. The fixer must replace the stale tag with one for a, and must leave the text unchanged when
 * nothing follows the comment or when the comment is plain. The comment is a hand-made dynamic
 * proxy, so its next sibling can be the function built after it, and fix wraps the text in a
 * DocumentImpl behind an editor stub.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EditingDocCommentFixerTest {
  /**
   * A project stub that answers no methods of its own.
   */
  private static final Project PROJECT = TestElements.of(Project.class, Map.of());

  @Test
  void functionCommentLosesTagsOfNoParameterAndGainsTagsOfUndocumentedOnes() {
    String text = "/**\n * @param x\n */\nfunction f(a) {}\n";
    int end = text.indexOf("*/") + 2;
    JSParameter a = TestElements.of(JSParameter.class, Map.of("getName", "a"));
    // The function needs the comment as its previous sibling, and the comment needs the function
    // as its next sibling. This one-element array breaks that cycle: the function is stored after
    // the comment exists.
    PsiElement[] next = new PsiElement[1];
    JSDocComment comment = commentBefore(text, end, next);
    next[0] = TestElements.of(JSFunction.class, Map.of("getParameterVariables", new JSParameter[]{a}, "getPrevSibling", comment,
                                                       "getBody", new JSSourceElement[0], "getTextRange", new TextRange(end + 1, text.length() - 1)));
    Document document = fix(comment, text);
    assertEquals("/**\n * @param a\n */\nfunction f(a) {}\n", document.getText());
  }

  @Test
  void commentThatDocumentsNothingAndPlainCommentsAreLeftAlone() {
    String text = "/**\n * @param x\n */\n";
    int end = text.indexOf("*/") + 2;
    // next[0] stays null, so the comment has no following element, and the text must come back
    // unchanged.
    assertEquals(text, fix(commentBefore(text, end, new PsiElement[1]), text).getText());
    // A plain PsiComment, not a JSDocComment, must also be left as it is.
    assertEquals(text, fix(TestElements.of(PsiComment.class, Map.of("getText", "/** x */")), text).getText());
  }

  /** A doc comment at the start of the text, followed by the element put in next[0] once it exists. */
  private static JSDocComment commentBefore(String text, int end, PsiElement[] next) {
    JSDocTag tag = tag(text, "@param x");
    // A direct proxy rather than a fixed map, because getNextSibling has to read next[0] each time
    // it is called. equals and hashCode use identity, and any other method answers false if it
    // returns boolean and null otherwise.
    return (JSDocComment)java.lang.reflect.Proxy.newProxyInstance(
      JSDocComment.class.getClassLoader(), new Class<?>[]{JSDocComment.class}, (proxy, method, args) -> switch (method.getName()) {
        case "getText" -> text.substring(0, end);
        case "getTextRange" -> new TextRange(0, end);
        case "getTags" -> new JSDocTag[]{tag};
        case "getNextSibling" -> next[0];
        case "equals" -> proxy == args[0];
        case "hashCode" -> System.identityHashCode(proxy);
        default -> method.getReturnType() == boolean.class ? false : null;
      });
  }

  private static JSDocTag tag(String text, String tagText) {
    // The tag's range is found by searching the text: "@param x" starts at 7, so its range is (7,
    // 15).
    int start = text.indexOf(tagText);
    return TestElements.of(JSDocTag.class, Map.of("getText", tagText, "getTextRange", new TextRange(start, start + tagText.length()),
                                                  "getNode", TestElements.of(ASTNode.class, Map.of())));
  }

  private static Document fix(PsiComment comment, String text) {
    // The fixer edits this document in place, and the editor stub answers getDocument with it, so
    // the caller reads the result from the returned document.
    Document document = new DocumentImpl(text);
    new JSDocCommentFixer().fixComment(PROJECT, TestElements.of(Editor.class, Map.of("getDocument", document)), comment);
    return document;
  }
}
