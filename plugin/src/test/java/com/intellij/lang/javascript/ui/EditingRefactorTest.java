/*
 * Checks, through JDK dynamic proxies built over IntelliJ interfaces, three editing extensions
 * taken from the plugin's registrations: the test-file indexer among the JavaScript file indexer
 * factories, and the literal and statement-group handlers of extend selection. The recording proxy
 * logs each method name and answers false, zero or null. element and node build PSI elements and
 * AST nodes that answer only the few queries the handlers make, and block joins them into a block
 * statement with brace children. Each test looks up the registered extension by its class and
 * feeds it these proxies.
 */
package com.intellij.lang.javascript.ui;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSFileIndexerFactory;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.lang.javascript.syntaxSelection.JavaScriptLiteralSelectioner;
import com.intellij.lang.javascript.syntaxSelection.JavaScriptStatementGroupSelectioner;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The test-file indexer as the descriptor joins it to the JavaScript index, and the literal and block rules of "extend selection". */
class EditingRefactorTest {
  /**
   * The cast of the proxy from Object to T cannot be checked at run time, hence the suppression.
   */
  @SuppressWarnings("unchecked")
  private static <T> T recording(Class<T> type, List<String> calls) {
    // Object methods such as hashCode and toString also pass through this handler, so they are
    // recorded too; hashCode answers 0.
    return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      calls.add(method.getName());
      Class<?> r = method.getReturnType();
      // Only boolean and int get non-null answers; a method returning another primitive, such as
      // long, would fail with a NullPointerException when the proxy unboxes null.
      return r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : null;
    });
  }

  @Test
  void theTestFileIndexerIsJoinedToTheIndexVersionAndMarksNoFileThatIsNotJavaScript() {
    // The factories come from the extension point, so orElseThrow fails the test when the
    // descriptor does not register JsTestFileIndexer.Factory.
    JSFileIndexerFactory[] factories = JSFileIndexerFactory.EP_NAME.getExtensions();
    JSFileIndexerFactory testIndexer =
      Arrays.stream(factories).filter(f -> f instanceof JsTestFileIndexer.Factory).findFirst().orElseThrow();
    // the version folds in every registered factory, so it moves off the base and back with the same base
    assertNotEquals(17, JSFileIndexerFactory.computeIndexVersion(17));
    // The assertion holds when the version is the base XOR a value fixed by the factories: with
    // that value k, (17 ^ k) ^ 17 and (5 ^ k) ^ 5 both give k.
    assertEquals(JSFileIndexerFactory.computeIndexVersion(17) ^ 17, JSFileIndexerFactory.computeIndexVersion(5) ^ 5);

    List<String> builderCalls = new ArrayList<>();
    // The builder logs every call so the test can show that setIsTestFile was never asked for.
    JSSymbolUtil.JavaScriptSymbolProcessorEx builder = recording(JSSymbolUtil.JavaScriptSymbolProcessorEx.class, builderCalls);
    // Every query on this file answers null, false or 0, so it reports no language or file type at
    // all.
    PsiFile notJavaScript = recording(PsiFile.class, new ArrayList<>());
    // No indexer context is passed; for a file that is not JavaScript the factory is expected to
    // give no visitor.
    assertNull(testIndexer.createVisitor(null, builder, notJavaScript));
    assertFalse(builderCalls.contains("setIsTestFile"));
  }

  /** A PSI element of the type with the text at the offset, under the parent. */
  private static PsiElement element(IElementType type, String text, int offset, PsiElement parent) {
    // The node answers getElementType and nothing else; any other query on it returns null.
    ASTNode node = (ASTNode)Proxy.newProxyInstance(ASTNode.class.getClassLoader(), new Class<?>[]{ASTNode.class},
                                                   (proxy, method, args) -> method.getName().equals("getElementType") ? type : null);
    return (PsiElement)Proxy.newProxyInstance(PsiElement.class.getClassLoader(), new Class<?>[]{PsiElement.class}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getNode": return node;
        case "getText": return text;
        // The range runs from the offset over the text's length, so "'ab'" at 10 covers [10, 14).
        case "getTextRange": return new TextRange(offset, offset + text.length());
        case "getParent": return parent;
        default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
      }
    });
  }

  @Test
  void extendSelectionSelectsTheInsideOfStringsAndLiteralsButNotOfAnUnquotedLiteralExpression() {
    ExtendWordSelectionHandlerBase selectioner = registeredSelectioner(JavaScriptLiteralSelectioner.class);
    Editor editor = recording(Editor.class, new ArrayList<>());

    // The quoted token sits under a literal expression parent, the case in which the handler
    // selects inside the quotes.
    PsiElement literal = element(JSElementTypes.LITERAL_EXPRESSION, "'ab'", 10, null);
    PsiElement string = element(JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL, "'ab'", 10, literal);
    assertTrue(selectioner.canSelect(string));
    // From the range [10, 14) the quotes are dropped, leaving [11, 13), the text "ab".
    assertEquals(List.of(new TextRange(11, 13)), selectioner.select(string, "", 12, editor));

    PsiElement array = element(JSElementTypes.ARRAY_LITERAL_EXPRESSION, "[1, 2]", 0, null);
    assertTrue(selectioner.canSelect(array));
    // "[1, 2]" at 0 loses its brackets: [1, 5) is "1, 2".
    assertEquals(List.of(new TextRange(1, 5)), selectioner.select(array, "", 1, editor));

    // too short to have an inside, or an unquoted token under a literal expression: nothing
    assertEquals(List.of(), selectioner.select(element(JSTokenTypes.STRING_LITERAL, "\"\"", 0, literal), "", 0, editor));
    assertEquals(List.of(), selectioner.select(element(JSTokenTypes.STRING_LITERAL, "abc", 0, literal), "", 0, editor));
    // A numeric literal expression is not taken up by this handler at all.
    assertFalse(selectioner.canSelect(element(JSElementTypes.LITERAL_EXPRESSION, "42", 0, null)));
  }

  /** A syntax node of the type over the range, holding the children. */
  private static ASTNode node(IElementType type, TextRange range, ASTNode... children) {
    // Nodes are compared by identity of element type, and any query other than the three handled
    // answers null.
    return (ASTNode)Proxy.newProxyInstance(ASTNode.class.getClassLoader(), new Class<?>[]{ASTNode.class}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "getElementType": return type;
        case "getTextRange": return range;
        case "findChildByType":
          // The first child of the asked type wins, or null when none matches; each child is
          // itself such a node.
          return Arrays.stream(children).filter(c -> c.getElementType() == args[0]).findFirst().orElse(null);
        default: return null;
      }
    });
  }

  /**
   * Any handler registered under the extend-selection extension point is a candidate; orElseThrow
   * fails the test when no handler of the given class is registered.
   */
  private static ExtendWordSelectionHandlerBase registeredSelectioner(Class<?> type) {
    return ExtensionPointName.<ExtendWordSelectionHandlerBase>create("com.intellij.extendWordSelectionHandler").getExtensionList().stream()
      .filter(type::isInstance).findFirst().orElseThrow();
  }

  private static PsiElement block(String text) {
    // The block spans from the first '{' to the last '}': in the three-line text below '{' is at 7
    // and '}' at 24, giving [7, 25) with brace ranges [7, 8) and [24, 25).
    int l = text.indexOf('{'), r = text.lastIndexOf('}');
    ASTNode node = node(JSElementTypes.BLOCK_STATEMENT, new TextRange(l, r + 1),
                        node(JSTokenTypes.LBRACE, new TextRange(l, l + 1)), node(JSTokenTypes.RBRACE, new TextRange(r, r + 1)));
    // The element answers only getNode, so the handler must work from the AST node and the
    // document text.
    return (PsiElement)Proxy.newProxyInstance(PsiElement.class.getClassLoader(), new Class<?>[]{PsiElement.class},
                                              (proxy, method, args) -> method.getName().equals("getNode") ? node : null);
  }

  @Test
  void extendSelectionSelectsTheWholeLinesInsideABlockAndNothingInAOneLineBlock() {
    ExtendWordSelectionHandlerBase selectioner = registeredSelectioner(JavaScriptStatementGroupSelectioner.class);
    Editor editor = recording(Editor.class, new ArrayList<>());

    String text = "if (x) {\n  a();\n\n  b();\n}";
    PsiElement block = block(text);
    assertTrue(selectioner.canSelect(block));
    // Offset 10 falls in the "a();" line, inside the block.
    List<TextRange> ranges = selectioner.select(block, text, 10, editor);
    assertEquals(1, ranges.size());
    // The range is [9, 24): it starts after the line break that follows '{', ends on the line
    // break before '}', and keeps the blank line between the statements.
    assertEquals("  a();\n\n  b();\n", ranges.get(0).substring(text));

    String oneLine = "if (x) { a(); }";
    // Both braces share one line, so there are no whole lines between them.
    assertEquals(List.of(), selectioner.select(block(oneLine), oneLine, 10, editor));
    // An object literal "{}" has braces too, but it is not a block statement.
    assertFalse(selectioner.canSelect(element(JSElementTypes.OBJECT_LITERAL_EXPRESSION, "{}", 0, null)));
  }
}
