/*
 * Parses TypeScript JSX text through the parser definition registered for the TSX language and
 * checks the resulting tree. parseTsx fetches the definition, builds a PsiBuilder over a word
 * lexer fed by TOKENS, and asserts that the root carries the definition's file node type. The
 * tests check that the file node type belongs to the TSX dialect and is shared by instances, and
 * that interfaces and enums become their TypeScript stub nodes.
 */
package com.intellij.lang.javascript.dialects;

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
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static com.intellij.lang.ecmascript6.parsing.CoreParsersTest.child;
import static com.intellij.lang.ecmascript6.parsing.CoreParsersTest.types;
import static org.junit.jupiter.api.Assertions.*;

/**
 * TypeScript JSX files parsed through the registered parser definition: a root of their own dialect and the TypeScript
 * statements (interfaces, enums) that plain JavaScript does not have.
 */
class CoreTypeScriptJSXParserDefinitionTest {
  /**
   * Keywords and punctuation that the test texts use, each mapped to its token type. The texts
   * write them apart with spaces, as in "x : number ;".
   */
  private static final Map<String, IElementType> TOKENS = Map.ofEntries(
    Map.entry("interface", JSTokenTypes.INTERFACE_KEYWORD), Map.entry("enum", JSTokenTypes.ENUM_KEYWORD),
    Map.entry("{", JSTokenTypes.LBRACE), Map.entry("}", JSTokenTypes.RBRACE), Map.entry(",", JSTokenTypes.COMMA),
    Map.entry(";", JSTokenTypes.SEMICOLON), Map.entry(":", JSTokenTypes.COLON), Map.entry("number", JSTokenTypes.NUMBER_KEYWORD));

  private static ASTNode parseTsx(String text) {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(JavaScriptSupportLoader.TYPESCRIPT_JSX);
    // Fails early if the TSX language resolves to some other definition than
    // TypeScriptJSXParserDefinition.
    assertInstanceOf(TypeScriptJSXParserDefinition.class, definition);
    PsiBuilder builder = new PsiBuilderImpl(null, definition, new CoreParsersTest.Words(TOKENS), null, text);
    // The parser is created from the definition and asked for the file node type, so the root
    // comes from the same definition that was looked up.
    ASTNode file = definition.createParser(null).parse(definition.getFileNodeType(), builder);
    assertSame(definition.getFileNodeType(), file.getElementType());
    return file;
  }

  @Test
  void theRootIsOneFileTypeOfTheTsxDialect() {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(JavaScriptSupportLoader.TYPESCRIPT_JSX);
    assertSame(JavaScriptSupportLoader.TYPESCRIPT_JSX, definition.getFileNodeType().getLanguage());
    // A freshly constructed definition returns the very same node type object, so the file type
    // does not depend on the instance.
    assertSame(definition.getFileNodeType(), new TypeScriptJSXParserDefinition().getFileNodeType());
  }

  @Test
  void anInterfaceAndAnEnumGetTheTypeScriptNodes() {
    ASTNode file = parseTsx("interface Point { x : number ; }\nenum Color { Red , Green }");
    // The two statements must give these two top-level nodes, in source order.
    assertEquals(List.of(JSStubElementTypes.TYPESCRIPT_INTERFACE, JSStubElementTypes.TYPESCRIPT_ENUM), types(file));
    // The interface's name is held in a reference expression child, whose text is "Point".
    assertEquals("Point", child(child(file, JSStubElementTypes.TYPESCRIPT_INTERFACE), JSElementTypes.REFERENCE_EXPRESSION).getText());
  }
}
