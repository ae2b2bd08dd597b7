/*
 * Parses destructuring declarations through the ECMAScript 6 parser definition and checks the
 * nodes, PSI and stubs that result. Most tests parse with a builder over the word lexer from
 * CoreParsersTest, driven by the token table, and work on the root AST node. One test instead
 * builds a whole file through the file factory. Stubs are round-tripped by written, which
 * serializes them to bytes and reads those bytes back through deserialize, so each check also
 * covers what the stream format keeps.
 */
package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.parsing.CoreParsersTest;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSDestructuringArray;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSDestructuringParameter;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringElementStubImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSDestructuringParameterStubImpl;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Destructuring declarations parsed through the ECMAScript 6 parser definition: the destructuring element its element type
 * builds, the stub rule of that type, and the stubs of destructuring elements and parameters read back from the stream.
 */
class CoreDestructuringTest {
  /**
   * Only these spellings get a fixed token type; names such as a or pair are not listed here.
   */
  private static final Map<String, IElementType> TOKENS = Map.ofEntries(
    Map.entry("const", JSTokenTypes.CONST_KEYWORD), Map.entry("function", JSTokenTypes.FUNCTION_KEYWORD),
    Map.entry("[", JSTokenTypes.LBRACKET), Map.entry("]", JSTokenTypes.RBRACKET), Map.entry("(", JSTokenTypes.LPAR),
    Map.entry(")", JSTokenTypes.RPAR), Map.entry("{", JSTokenTypes.LBRACE), Map.entry("}", JSTokenTypes.RBRACE),
    Map.entry(",", JSTokenTypes.COMMA), Map.entry(";", JSTokenTypes.SEMICOLON), Map.entry("=", JSTokenTypes.EQ));

  private static ASTNode parse(String text) {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_6);
    // The builder is given no project and no lexer-derived state beyond the word lexer. The parser
    // returns the root node directly, without creating a PsiFile.
    PsiBuilder builder = new PsiBuilderImpl(null, definition, new CoreParsersTest.Words(TOKENS), null, text);
    return definition.createParser(null).parse(definition.getFileNodeType(), builder);
  }

  @Test
  void aDestructuredParameterIsAParameterOfItsFunction() {
    // A full file for the default project is built here so that the function's parameters can be
    // read through PSI.
    com.intellij.psi.PsiFile file = com.intellij.psi.PsiFileFactory.getInstance(com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject())
      .createFileFromText("a.js", JavaScriptSupportLoader.ECMA_SCRIPT_6, "function f({a, b}, c) {}");
    com.intellij.lang.javascript.psi.JSParameterItem[] parameters =
      com.intellij.psi.util.PsiTreeUtil.findChildOfType(file, com.intellij.lang.javascript.psi.JSFunction.class).getParameters();
    // The pattern {a, b} counts as one parameter, so f has two: the pattern and c.
    assertEquals(2, parameters.length);
    assertInstanceOf(JSDestructuringParameter.class, parameters[0]);
    assertEquals("c", parameters[1].getName());
  }

  private static StubInputStream written(JSDestructuringElementStubImpl<?> stub) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The returned stream reads back exactly the bytes the stub wrote.
    stub.serialize(new StubOutputStream(bytes));
    return new StubInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  @Test
  void aDeclaredArrayPatternIsADestructuringElementWithItsPatternAndInitializerAndItsStubComesBack() throws IOException {
    // The empty slot between the two commas leaves a hole in the array pattern.
    ASTNode file = parse("const [ a , , b ] = pair ;");
    ASTNode statement = CoreParsersTest.child(file, JSStubElementTypes.VAR_STATEMENT);
    ASTNode node = CoreParsersTest.child(statement, JSStubElementTypes.DESTRUCTURING_ELEMENT);
    assertEquals("[ a , , b ] = pair", node.getText());
    // The destructuring element's children are the pattern, the equals token and the initializer
    // reference, in that order.
    assertEquals(List.of(JSElementTypes.DESTRUCTURING_ARRAY, JSTokenTypes.EQ, JSElementTypes.REFERENCE_EXPRESSION),
                 CoreParsersTest.types(node));

    JSDestructuringElementImpl<?> element = assertInstanceOf(JSDestructuringElementImpl.class, node.getPsi());
    assertInstanceOf(JSDestructuringArray.class, element.getTarget());
    assertEquals("[ a , , b ]", element.getTarget().getText());
    assertEquals("pair", element.getInitializer().getText());
    assertTrue(element.hasInitializer());
    // no type is written, and outside TypeScript the initializer gives none
    assertNull(element.getTypeElement());
    assertNull(element.getJSType());

    // a pattern outside any function is stubbed; the stub read back builds the element under the same type
    assertTrue(JSStubElementTypes.DESTRUCTURING_ELEMENT.shouldCreateStub(node));
    // The stub is created with a null parent stub and read back with a null parent as well.
    JSDestructuringElementStubImpl<JSDestructuringElement> stub = JSStubElementTypes.DESTRUCTURING_ELEMENT.createStub(element, null);
    JSDestructuringElementStubImpl<JSDestructuringElement> read = JSStubElementTypes.DESTRUCTURING_ELEMENT.deserialize(written(stub), null);
    assertSame(JSStubElementTypes.DESTRUCTURING_ELEMENT, read.getStubType());
    JSDestructuringElementImpl<?> fromStub = assertInstanceOf(JSDestructuringElementImpl.class, read.createPsi());
    // The element built from the read stub holds that same stub as its green stub.
    assertSame(read, fromStub.getGreenStub());
    assertSame(JSStubElementTypes.DESTRUCTURING_ELEMENT, fromStub.getElementType());
  }

  @Test
  void aPatternInAFunctionBodyDeclaresLocalVariablesAndGetsNoStub() {
    ASTNode file = parse("function f ( ) { const [ a ] = p ; }");
    ASTNode function = CoreParsersTest.child(file, JSStubElementTypes.FUNCTION_DECLARATION);
    ASTNode body = CoreParsersTest.child(function, JSElementTypes.BLOCK_STATEMENT);
    ASTNode node = CoreParsersTest.child(CoreParsersTest.child(body, JSStubElementTypes.VAR_STATEMENT), JSStubElementTypes.DESTRUCTURING_ELEMENT);
    ASTNode array = CoreParsersTest.child(node, JSElementTypes.DESTRUCTURING_ARRAY);
    // Names in a pattern inside a block become local-variable nodes, and the stub rule refuses
    // such a declaration.
    assertEquals(JSElementTypes.LOCAL_VARIABLE, CoreParsersTest.child(array, JSElementTypes.LOCAL_VARIABLE).getElementType());
    assertFalse(JSStubElementTypes.DESTRUCTURING_ELEMENT.shouldCreateStub(node));
  }

  private static JSDestructuringParameter parameter(boolean optional, boolean rest) {
    // The proxy answers only the two flags and returns null for every other method, so createStub
    // is given nothing else to read.
    return (JSDestructuringParameter)Proxy.newProxyInstance(
      JSDestructuringParameter.class.getClassLoader(), new Class<?>[]{JSDestructuringParameter.class},
      (proxy, method, args) -> switch (method.getName()) {
        case "isOptional" -> optional;
        case "isRest" -> rest;
        default -> null;
      });
  }

  @Test
  void aDestructuringParameterStubKeepsTheOptionalAndRestFlagsAndItsElementAnswersFromThem() throws IOException {
    // The stub is created from the proxy, written to bytes and deserialized, so the flags checked
    // next are the ones that survived the stream.
    JSDestructuringParameterStubImpl rest =
      (JSDestructuringParameterStubImpl)JSStubElementTypes.DESTRUCTURING_PARAMETER.deserialize(
        written(JSStubElementTypes.DESTRUCTURING_PARAMETER.createStub(parameter(false, true), null)), null);
    assertTrue(rest.isRest());
    assertFalse(rest.isOptional());
    // The element built from the read stub answers its own flags from that stub.
    JSDestructuringParameter restElement = rest.createPsi();
    assertTrue(restElement.isRest());
    assertFalse(restElement.isOptional());
    assertSame(JSStubElementTypes.DESTRUCTURING_PARAMETER, ((JSDestructuringParameterImpl)restElement).getElementType());
  }
}
