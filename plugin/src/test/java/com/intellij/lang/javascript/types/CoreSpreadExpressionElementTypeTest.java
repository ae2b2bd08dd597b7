/*
 * Parses a call with a spread argument using the ECMAScript 6 parser and finds the spread node.
 * The spread expression element type then turns that node into an element and a stub, and a stub
 * round-tripped through bytes back into an element. Two anonymous subclasses give the element a
 * fixed type or none, and the test checks what the stub keeps in each case: the type's code text
 * and strictness, or nothing.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.CoreParsersTest;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.impl.JSSpreadExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSSpreadExpressionStubImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** A spread in a call's arguments, parsed by the ECMAScript 6 parser: its element type builds the element, its stub and the element back. */
class CoreSpreadExpressionElementTypeTest {
  /**
   * Maps the punctuation in the parsed text to JavaScript token types. In the text, each token is
   * separated from the next by a space.
   */
  private static final Map<String, IElementType> TOKENS = Map.ofEntries(
    Map.entry("...", JSTokenTypes.DOT_DOT_DOT), Map.entry("(", JSTokenTypes.LPAR), Map.entry(")", JSTokenTypes.RPAR),
    Map.entry(";", JSTokenTypes.SEMICOLON));

  /**
   * Builds a PsiBuilder over the text with the ECMAScript 6 parser definition, using
   * CoreParsersTest.Words over TOKENS, and parses it as a whole file node.
   */
  private static ASTNode parse(String text) {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_6);
    PsiBuilder builder = new PsiBuilderImpl(null, definition, new CoreParsersTest.Words(TOKENS), null, text);
    return definition.createParser(null).parse(definition.getFileNodeType(), builder);
  }

  /**
   * Searches depth first, visiting a node before its children, and returns the first node of the
   * given type, or null if there is none.
   */
  private static ASTNode find(ASTNode node, IElementType type) {
    if (node.getElementType() == type) return node;
    for (ASTNode child : CoreParsersTest.children(node)) {
      ASTNode found = find(child, type);
      if (found != null) return found;
    }
    return null;
  }

  @Test
  void aSpreadArgumentGetsAStubThatKeepsTheTypeOfWhatItSpreads() throws IOException {
    // In "f ( ... a ) ;" the spread node's text is "... a", including the space.
    ASTNode node = find(parse("f ( ... a ) ;"), JSElementTypes.SPREAD_EXPRESSION);
    assertEquals("... a", node.getText());
    JSSpreadExpressionElementType type = new JSSpreadExpressionElementType();
    // construct must produce a JSSpreadExpressionImpl, and its inner expression is the spread
    // operand a.
    JSSpreadExpressionImpl element = assertInstanceOf(JSSpreadExpressionImpl.class, type.construct(node));
    assertEquals("a", element.getExpression().getText());
    // a spread in a file's statement hangs under the file's stub
    assertTrue(type.shouldCreateStub(node));

    // the type the evaluator gives the spread element (no evaluation runs over a tree outside a file here)
    JSType string = JSTypeUtils.createType("string", JSTypeSourceFactory.createTypeSource(null, true));
    // Overriding getJSType gives the element a fixed type.
    JSSpreadExpressionImpl typed = new JSSpreadExpressionImpl(node) {
      @Override
      public JSType getJSType() {
        return string;
      }
    };
    // The stub is created with a null parent stub and stores the type's code text and strictness.
    JSSpreadExpressionStubImpl stub = type.createStub(typed, null);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    stub.serialize(new StubOutputStream(bytes));
    JSSpreadExpressionStubImpl read = type.deserialize(new StubInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
    String text = string.getTypeText(JSType.TypeTextFormat.CODE);
    assertEquals(text, read.getSerializedTypeString());
    // The strictness flag of the type's source is kept in the stub.
    assertEquals(string.isSourceStrict(), read.isTypeStrict());
    JSSpreadExpressionImpl fromStub = assertInstanceOf(JSSpreadExpressionImpl.class, read.createPsi());
    // The element created from the stub is backed by that same stub and has the spread element
    // type.
    assertSame(read, fromStub.getStub());
    assertSame(JSElementTypes.SPREAD_EXPRESSION, fromStub.getElementType());
    // The inner expression type is rebuilt from the serialized text.
    assertEquals(text, fromStub.getInnerExpressionType().getTypeText(JSType.TypeTextFormat.CODE));

    // an element with no type writes no holder, and the one read back has none
    JSSpreadExpressionImpl untyped = new JSSpreadExpressionImpl(node) {
      @Override
      public JSType getJSType() {
        return null;
      }
    };
    // The buffer is cleared so the second stub's bytes are read alone.
    bytes.reset();
    type.createStub(untyped, null).serialize(new StubOutputStream(bytes));
    JSSpreadExpressionStubImpl none = type.deserialize(new StubInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
    assertNull(none.getSerializedTypeString());
    // With no type stored, strictness reads as false.
    assertFalse(none.isTypeStrict());
    // The element created from the typeless stub also has no type.
    assertNull(none.createPsi().getJSType());
  }
}
