/*
 * Parses small Flow sources with the parser definition registered for the Flow dialect and checks
 * the shapes of the resulting trees. The builder takes its tokens from CoreParsersTest.Words over
 * the TOKENS table, which maps the words of the sources to token types; the sources are written
 * with spaces between their words. parseFlow checks the definition's class, the file node type and
 * that the tree keeps the whole text, and the tests then walk the tree with the shared child,
 * children and types helpers and with the recursive all.
 */
package com.intellij.lang.javascript.flow.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.FlowJSParserDefinition;
import com.intellij.lang.ecmascript6.parsing.CoreParsersTest;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.intellij.lang.ecmascript6.parsing.CoreParsersTest.child;
import static com.intellij.lang.ecmascript6.parsing.CoreParsersTest.children;
import static com.intellij.lang.ecmascript6.parsing.CoreParsersTest.types;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Flow files parsed through the registered Flow parser definition: typed functions, type aliases with Flow's own types,
 * casts beside typed arrow functions, and a type alias without '='.
 */
class FlowParsersTest {
  /**
   * The token type of each keyword, punctuation mark and literal the test sources use; the quoted
   * 'm' and 'n' map to different literal kinds, and 'n' is the single-quoted case the last test
   * exercises.
   */
  private static final Map<String, IElementType> TOKENS = Map.ofEntries(
    Map.entry("function", JSTokenTypes.FUNCTION_KEYWORD), Map.entry("type", JSTokenTypes.TYPE_KEYWORD),
    Map.entry("number", JSTokenTypes.NUMBER_KEYWORD), Map.entry("string", JSTokenTypes.STRING_KEYWORD),
    Map.entry("true", JSTokenTypes.TRUE_KEYWORD), Map.entry("const", JSTokenTypes.CONST_KEYWORD), Map.entry("return", JSTokenTypes.RETURN_KEYWORD),
    Map.entry("(", JSTokenTypes.LPAR), Map.entry(")", JSTokenTypes.RPAR), Map.entry("{", JSTokenTypes.LBRACE),
    Map.entry("}", JSTokenTypes.RBRACE), Map.entry(",", JSTokenTypes.COMMA), Map.entry(";", JSTokenTypes.SEMICOLON),
    Map.entry("=", JSTokenTypes.EQ), Map.entry("=>", JSTokenTypes.EQGT), Map.entry(":", JSTokenTypes.COLON), Map.entry("?", JSTokenTypes.QUEST),
    Map.entry("|", JSTokenTypes.OR), Map.entry("import", JSTokenTypes.IMPORT_KEYWORD),
    Map.entry("export", JSTokenTypes.EXPORT_KEYWORD), Map.entry("from", JSTokenTypes.FROM_KEYWORD),
    Map.entry("'m'", JSTokenTypes.STRING_LITERAL), Map.entry("42", JSTokenTypes.NUMERIC_LITERAL),
    Map.entry("'n'", JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL));

  private static ASTNode parseFlow(String text) {
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(JavaScriptSupportLoader.FLOW_JS);
    // Fails early if another definition is registered for the Flow dialect, since every later
    // check would then test a different parser.
    assertInstanceOf(FlowJSParserDefinition.class, definition);
    // The builder gets no project and no language lexer; its tokens come from the word table.
    PsiBuilder builder = new PsiBuilderImpl(null, definition, new CoreParsersTest.Words(TOKENS), null, text);
    ASTNode file = definition.createParser(null).parse(definition.getFileNodeType(), builder);
    assertSame(JSFileElementTypes.FLOW_FILE, file.getElementType());
    // Comparing the stripped text checks that every token ended up in the tree, including in the
    // error case, without depending on leading or trailing white space.
    assertEquals(text.strip(), file.getText().strip());
    return file;
  }

  /**
   * Pre-order and depth-first: a match is added before its own descendants are searched, and
   * matches nested inside a match are collected too.
   */
  private static List<ASTNode> all(ASTNode node, IElementType type) {
    List<ASTNode> result = new ArrayList<>();
    for (ASTNode child : children(node)) {
      if (child.getElementType() == type) result.add(child);
      result.addAll(all(child, type));
    }
    return result;
  }

  @Test
  void aTypedFunctionAndATypeAliasGetTheirNodes() {
    ASTNode file = parseFlow("function f ( x : number ) : string { }\ntype T = ? number ;");
    assertEquals(List.of(JSStubElementTypes.FUNCTION_DECLARATION, JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS), types(file));
    List<ASTNode> statements = children(file);

    ASTNode function = statements.get(0);
    ASTNode parameter = child(child(function, JSStubElementTypes.PARAMETER_LIST), JSStubElementTypes.FORMAL_PARAMETER);
    // The parameter's text spans name, colon and type, so the annotation belongs to the parameter
    // node.
    assertEquals("x : number", parameter.getText());
    // The return type is checked only as part of the function's text, not as a node of its own.
    assertTrue(function.getText().contains(": string"), function.getText());

    // the alias: its name, then a maybe type wrapping the named type
    ASTNode alias = statements.get(1);
    assertEquals("T", child(alias, JSElementTypes.REFERENCE_EXPRESSION).getText());
    assertEquals("? number", child(alias, FlowJSElementTypes.MAYBE_TYPE).getText());
  }

  @Test
  void literalTypesAndACastAreFlowNodes() {
    // Three statements: a union of two literal types, a parenthesised name with a type, and an
    // arrow function whose parameter list is written the same way.
    ASTNode file = parseFlow("type B = true | 42 ;\nconst y = ( x : number ) ;\nconst g = ( a : number ) => a ;");
    // The message prints the top-level node types, so a failure shows how the file was split.
    assertEquals(1, all(file, FlowJSElementTypes.BOOLEAN_LITERAL_TYPE).size(), types(file).toString());
    assertEquals("42", all(file, FlowJSElementTypes.NUMBER_LITERAL_TYPE).get(0).getText());
    // a colon inside parentheses makes the parenthesized expression a cast
    List<ASTNode> casts = all(file, FlowJSElementTypes.TYPE_CAST);
    assertEquals(1, casts.size());
    assertEquals("( x : number )", casts.get(0).getText());
    // No plain parenthesized expression remains, so the cast replaced it rather than wrapping it.
    assertTrue(all(file, JSElementTypes.PARENTHESIZED_EXPRESSION).isEmpty());
    // followed by '=>' the same parentheses are a typed parameter list of an arrow function
    ASTNode arrow = all(file, JSStubElementTypes.FUNCTION_EXPRESSION).get(0);
    assertEquals("( a : number ) => a", arrow.getText());
    // The arrow's parameter list holds one formal parameter carrying its type, just as in a
    // function declaration.
    assertEquals("a : number", child(child(arrow, JSStubElementTypes.PARAMETER_LIST), JSStubElementTypes.FORMAL_PARAMETER).getText());
  }

  @Test
  void aTypeAliasWithoutEqualsIsAnErrorAndTheAliasIsStillClosed() {
    // The first alias lacks '=' while the second is well formed, so the parser has to recover
    // before U.
    ASTNode file = parseFlow("type T number ;\ntype U = string ;");
    // An error element is somewhere in the tree; where it sits is not checked.
    assertFalse(all(file, PsiBuilderImpl.ERROR_ELEMENT).isEmpty(), types(file).toString());
    List<ASTNode> aliases = all(file, JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS);
    // Two alias nodes, not one swallowing the other, show the first alias was closed at its ';'.
    assertEquals(2, aliases.size(), types(file).toString());
    assertEquals("T", child(aliases.get(0), JSElementTypes.REFERENCE_EXPRESSION).getText());
    assertEquals("U", child(aliases.get(1), JSElementTypes.REFERENCE_EXPRESSION).getText());
  }

  @Test
  void typeImportsAndExportsDropTheirTypeWordAndKeepTheirSpecifiers() {
    ASTNode file = parseFlow("import type { A , B } from 'm' ;\nexport type { A } ;");
    assertEquals(List.of(ES6ElementTypes.IMPORT_DECLARATION, ES6ElementTypes.EXPORT_DECLARATION), types(file));
    ASTNode imports = children(file).get(0);
    // The type word stays a token directly inside the import declaration, between the import
    // keyword and the named imports.
    assertEquals(List.of(JSTokenTypes.IMPORT_KEYWORD, JSTokenTypes.TYPE_KEYWORD, ES6ElementTypes.NAMED_IMPORTS, ES6ElementTypes.FROM_CLAUSE,
                         JSTokenTypes.SEMICOLON), types(imports));
    // A and B each become an import specifier.
    assertEquals(2, all(imports, ES6ElementTypes.IMPORT_SPECIFIER).size());
    assertEquals("from 'm'", child(imports, ES6ElementTypes.FROM_CLAUSE).getText());
    assertEquals("A", all(children(file).get(1), ES6ElementTypes.EXPORT_SPECIFIER).get(0).getText());
  }

  @Test
  void aDefaultImportNamedTypeFromASingleQuotedModuleKeepsTheName() {
    // 'type' followed by 'from' is read as a default import with that name, so no error element is
    // expected.
    ASTNode file = parseFlow("import type from 'n' ;");
    assertTrue(all(file, PsiBuilderImpl.ERROR_ELEMENT).isEmpty(), types(file).toString());
    // The from clause holds the keyword and the single-quoted module.
    assertEquals("from 'n'", child(children(file).get(0), ES6ElementTypes.FROM_CLAUSE).getText());
  }
}
