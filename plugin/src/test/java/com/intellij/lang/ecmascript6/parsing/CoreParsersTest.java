/*
 * Parses small sources with real parsers but a test lexer. Words cuts the text at spaces and line
 * breaks and looks each word up in TOKENS, so every token in a test source is written apart, as in
 * "( x )". parseES6 goes through the parser definition registered for ECMAScript 6, and
 * parseTypeScript through TSParser.parseLight under a root type made here; both return the root
 * node. children, types and child walk the tree while skipping white space. The tests check node
 * shapes and how parsing continues after an error.
 */
package com.intellij.lang.ecmascript6.parsing;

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
import com.intellij.lang.javascript.TSParser;
import com.intellij.lang.javascript.dialects.ECMA6ParserDefinition;
import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ECMAScript 6 files parsed through the registered parser definition (classes and their members, class expressions, arrow
 * functions) and TypeScript through its light parser (interfaces, typed parameters).
 */
public class CoreParsersTest {
  /**
   * Words the lexer turns into keyword or punctuation tokens; any other word, such as A or x,
   * becomes an identifier. Only "1" is a number, and "x;" would be a single identifier, not a name
   * and a semicolon.
   */
  private static final Map<String, IElementType> TOKENS = Map.ofEntries(
    Map.entry("class", JSTokenTypes.CLASS_KEYWORD), Map.entry("extends", JSTokenTypes.EXTENDS_KEYWORD),
    Map.entry("static", JSTokenTypes.STATIC_KEYWORD), Map.entry("const", JSTokenTypes.CONST_KEYWORD),
    Map.entry("return", JSTokenTypes.RETURN_KEYWORD), Map.entry("async", JSTokenTypes.ASYNC_KEYWORD),
    Map.entry("(", JSTokenTypes.LPAR), Map.entry(")", JSTokenTypes.RPAR), Map.entry("{", JSTokenTypes.LBRACE),
    Map.entry("}", JSTokenTypes.RBRACE), Map.entry(",", JSTokenTypes.COMMA), Map.entry(";", JSTokenTypes.SEMICOLON),
    Map.entry("=", JSTokenTypes.EQ), Map.entry("=>", JSTokenTypes.EQGT), Map.entry("1", JSTokenTypes.NUMERIC_LITERAL),
    Map.entry("interface", JSTokenTypes.INTERFACE_KEYWORD), Map.entry("function", JSTokenTypes.FUNCTION_KEYWORD),
    Map.entry(":", JSTokenTypes.COLON), Map.entry("?", JSTokenTypes.QUEST), Map.entry("number", JSTokenTypes.NUMBER_KEYWORD),
    Map.entry("string", JSTokenTypes.STRING_KEYWORD), Map.entry("<", JSTokenTypes.LT));

  /** One token a word of the text, names for words of no symbol; the spaces and line breaks between are white space. */
  public static final class Words extends Lexer {
    private final Map<String, IElementType> myTokens;
    /**
     * Empty until start is called, so getTokenType reports the end before that.
     */
    private CharSequence myText = "";
    /**
     * The current token spans from myStart up to, but not including, myEnd.
     */
    private int myStart;
    private int myEnd;

    public Words(Map<String, IElementType> tokens) {
      myTokens = tokens;
    }

    /**
     * Only space and line feed separate words; a tab or carriage return is part of a word.
     */
    private static boolean space(char c) {
      return c == ' ' || c == '\n';
    }

    @Override
    public void start(CharSequence buffer, int startOffset, int endOffset, int initialState) {
      // The text is kept from offset 0 so token offsets stay those of the buffer, cut at
      // endOffset; the initial state is not used.
      myText = buffer.subSequence(0, endOffset);
      // advance starts from myEnd, so setting it to startOffset makes the first token begin there.
      myEnd = startOffset;
      advance();
    }

    @Override
    public void advance() {
      myStart = myEnd;
      // At the end myStart equals the length and myEnd is left as it is, which getTokenType reads
      // as no more tokens.
      if (myStart >= myText.length()) return;
      boolean space = space(myText.charAt(myStart));
      // A token is a run of all-space or all-word characters: "( x )" splits into "(", " ", "x", "
      // ", ")".
      myEnd = myStart + 1;
      while (myEnd < myText.length() && space(myText.charAt(myEnd)) == space) myEnd++;
    }

    @Override
    public IElementType getTokenType() {
      if (myStart >= myText.length()) return null;
      String word = myText.subSequence(myStart, myEnd).toString();
      // A space run is white space; a word is looked up in the table and defaults to an
      // identifier.
      return word.isBlank() ? JSTokenTypes.WHITE_SPACE : myTokens.getOrDefault(word, JSTokenTypes.IDENTIFIER);
    }

    @Override
    public int getTokenStart() {
      return myStart;
    }

    @Override
    public int getTokenEnd() {
      return myEnd;
    }

    @Override
    public CharSequence getBufferSequence() {
      return myText;
    }

    /**
     * After start this equals the endOffset passed to it.
     */
    @Override
    public int getBufferEnd() {
      return myText.length();
    }
  }

  private static ASTNode parseES6(String text) {
    // Takes the definition registered for ECMAScript 6 and checks its class before parsing with
    // it.
    ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_6);
    assertInstanceOf(ECMA6ParserDefinition.class, definition);
    // The builder gets its tokens from Words over the text.
    PsiBuilder builder = new PsiBuilderImpl(null, definition, new Words(TOKENS), null, text);
    ASTNode file = definition.createParser(null).parse(definition.getFileNodeType(), builder);
    assertSame(JSFileElementTypes.ECMA6_FILE, file.getElementType());
    // Comparing stripped text checks that the tree keeps every token of the source, apart from
    // white space at its ends.
    assertEquals(text.strip(), file.getText().strip());
    return file;
  }

  /**
   * Children in order without white-space nodes, so a test lists only the meaningful nodes.
   */
  public static List<ASTNode> children(ASTNode node) {
    List<ASTNode> result = new ArrayList<>();
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getElementType() != JSTokenTypes.WHITE_SPACE) result.add(child);
    }
    return result;
  }

  public static List<IElementType> types(ASTNode node) {
    return children(node).stream().map(ASTNode::getElementType).toList();
  }

  /**
   * The first child of that type; failing that, an AssertionError naming the type and the children
   * found, so the report shows the tree shape.
   */
  public static ASTNode child(ASTNode node, IElementType type) {
    return children(node).stream().filter(c -> c.getElementType() == type).findFirst()
      .orElseThrow(() -> new AssertionError("no " + type + " in " + types(node)));
  }

  @Test
  void aClassWithAStaticMethodAndAFieldIsOneClassNodeWithItsMembers() {
    ASTNode file = parseES6("class A extends B {\nstatic foo ( x ) { return x ; }\nbar = 1 ;\n}");
    // The whole file holds a single node, the class.
    assertEquals(List.of(ES6ElementTypes.CLASS), types(file));
    ASTNode clazz = child(file, ES6ElementTypes.CLASS);
    // The name is a reference expression and the extends clause has its own list. Each member sits
    // between the braces: the method as a function declaration, the field as a var statement.
    assertEquals(List.of(JSStubElementTypes.ATTRIBUTE_LIST, JSTokenTypes.CLASS_KEYWORD, JSElementTypes.REFERENCE_EXPRESSION,
                         JSStubElementTypes.ES6_EXTENDS_LIST, JSTokenTypes.LBRACE, JSStubElementTypes.FUNCTION_DECLARATION,
                         JSStubElementTypes.VAR_STATEMENT, JSTokenTypes.RBRACE), types(clazz));
    assertEquals("A", child(clazz, JSElementTypes.REFERENCE_EXPRESSION).getText());
    // the method: its modifiers in an attribute list, then name, parameters and body
    ASTNode method = child(clazz, JSStubElementTypes.FUNCTION_DECLARATION);
    assertEquals("static", child(method, JSStubElementTypes.ATTRIBUTE_LIST).getText());
    assertEquals("( x )", child(method, JSStubElementTypes.PARAMETER_LIST).getText());
    ASTNode body = child(method, JSElementTypes.BLOCK_STATEMENT);
    assertEquals(List.of(JSTokenTypes.LBRACE, JSElementTypes.RETURN_STATEMENT, JSTokenTypes.RBRACE), types(body));
    // the field: a variable with its initializer
    ASTNode field = child(child(clazz, JSStubElementTypes.VAR_STATEMENT), JSStubElementTypes.VARIABLE);
    // The field variable spans its name, "=" and initializer, without the semicolon.
    assertEquals("bar = 1", field.getText());
    assertEquals("1", child(field, JSStubElementTypes.LITERAL_EXPRESSION).getText());
  }

  @Test
  void arrowFunctionsAndAClassExpressionAreTheValuesOfTheirConstants() {
    ASTNode file = parseES6("const f = ( a , b ) => a ;\nconst g = async x => { return x ; } ;\nconst C = class { } ;");
    assertEquals(List.of(JSStubElementTypes.VAR_STATEMENT, JSStubElementTypes.VAR_STATEMENT, JSStubElementTypes.VAR_STATEMENT), types(file));
    List<ASTNode> statements = children(file);

    ASTNode f = child(child(statements.get(0), JSStubElementTypes.VARIABLE), JSStubElementTypes.FUNCTION_EXPRESSION);
    assertEquals("( a , b ) => a", f.getText());
    // The expression body a is a reference expression directly under the function.
    assertEquals(List.of(JSStubElementTypes.PARAMETER_LIST, JSTokenTypes.EQGT, JSElementTypes.REFERENCE_EXPRESSION), types(f));
    // Two formal parameters; the comma between them is not counted.
    assertEquals(2, children(child(f, JSStubElementTypes.PARAMETER_LIST)).stream()
      .filter(p -> p.getElementType() == JSStubElementTypes.FORMAL_PARAMETER).count());

    // the async modifier goes into the arrow function's attribute list, a block body stays a block
    ASTNode g = child(child(statements.get(1), JSStubElementTypes.VARIABLE), JSStubElementTypes.FUNCTION_EXPRESSION);
    assertEquals(List.of(JSStubElementTypes.ATTRIBUTE_LIST, JSStubElementTypes.PARAMETER_LIST, JSTokenTypes.EQGT,
                         JSElementTypes.BLOCK_STATEMENT), types(g));
    assertEquals("async", child(g, JSStubElementTypes.ATTRIBUTE_LIST).getText());

    // a class without a name is a class expression there
    ASTNode c = child(child(statements.get(2), JSStubElementTypes.VARIABLE), JSStubElementTypes.CLASS_EXPRESSION);
    assertEquals("class { }", c.getText());
  }

  @Test
  void aClassDeclarationWithoutANameIsAnErrorAndTheNextClassIsStillParsed() {
    ASTNode file = parseES6("class { }\nclass B { }");
    List<IElementType> types = types(file);
    // The error node marks the missing name; the test only checks that it is somewhere among the
    // file's children.
    assertTrue(types.contains(PsiBuilderImpl.ERROR_ELEMENT), types.toString());
    // no class node for the nameless one: the only class is B
    List<ASTNode> classes = children(file).stream().filter(c -> c.getElementType() == ES6ElementTypes.CLASS).toList();
    assertEquals(1, classes.size());
    assertEquals("B", child(classes.get(0), JSElementTypes.REFERENCE_EXPRESSION).getText());
  }

  @Test
  void aTokenThatStartsNoMemberIsAnErrorInsideTheClassAndIsSkipped() {
    // ")" can start no member, so the class must recover from it before foo.
    ASTNode file = parseES6("class A {\n) foo ( ) { }\n}");
    ASTNode clazz = child(file, ES6ElementTypes.CLASS);
    List<IElementType> types = types(clazz);
    assertTrue(types.contains(PsiBuilderImpl.ERROR_ELEMENT), types.toString());
    assertTrue(types.contains(JSStubElementTypes.FUNCTION_DECLARATION), types.toString());
    // Recovery does not swallow the closing brace, which stays the class's last child.
    assertEquals(JSTokenTypes.RBRACE, types.get(types.size() - 1));
  }

  @Test
  void aStaticMethodNamedAsyncIsAMethodAndNoError() {
    // async followed by "(" is taken as the method name, so only static goes into the attribute
    // list.
    ASTNode clazz = child(parseES6("class A {\nstatic async ( ) { }\n}"), ES6ElementTypes.CLASS);
    assertFalse(types(clazz).contains(PsiBuilderImpl.ERROR_ELEMENT), types(clazz).toString());
    assertEquals("static", child(child(clazz, JSStubElementTypes.FUNCTION_DECLARATION), JSStubElementTypes.ATTRIBUTE_LIST).getText());
  }

  private static ASTNode parseTypeScript(String text) {
    // No parser definition is passed; the tree is built straight from the Words tokens.
    PsiBuilder builder = new PsiBuilderImpl(null, null, new Words(TOKENS), null, text);
    // A root type made for the test, in the TypeScript language, which the parsed tree must carry.
    IElementType root = new IElementType("TYPESCRIPT_FILE", JavaScriptSupportLoader.TYPESCRIPT);
    new TSParser(JavaScriptSupportLoader.TYPESCRIPT).parseLight(root, builder);
    // The tree is read from the builder after parseLight has run.
    ASTNode file = builder.getTreeBuilt();
    assertSame(root, file.getElementType());
    return file;
  }

  @Test
  void aTypeScriptInterfaceAndAFunctionWithTypedParametersGetTheTypeScriptNodes() {
    ASTNode file = parseTypeScript("interface Point { x : number ; y ? : string }\nfunction len ( p : Point , n ? : number ) { return p ; }");
    assertEquals(List.of(JSStubElementTypes.TYPESCRIPT_INTERFACE, JSStubElementTypes.TYPESCRIPT_FUNCTION), types(file));
    ASTNode point = child(file, JSStubElementTypes.TYPESCRIPT_INTERFACE);
    assertEquals("Point", child(point, JSElementTypes.REFERENCE_EXPRESSION).getText());
    // Interface members sit in an object type: x and the optional y are 2 property signatures.
    ASTNode members = child(point, JSElementTypes.OBJECT_TYPE);
    assertEquals(2, children(members).stream().filter(m -> m.getElementType() == JSElementTypes.PROPERTY_SIGNATURE).count());

    ASTNode function = child(file, JSStubElementTypes.TYPESCRIPT_FUNCTION);
    List<ASTNode> parameters = children(child(function, JSStubElementTypes.PARAMETER_LIST)).stream()
      .filter(p -> p.getElementType() == JSStubElementTypes.TYPESCRIPT_PARAMETER).toList();
    // Each parameter's text holds its name, an optional "?" and its type.
    assertEquals(List.of("p : Point", "n ? : number"), parameters.stream().map(ASTNode::getText).toList());
    assertEquals(List.of(JSTokenTypes.LBRACE, JSElementTypes.RETURN_STATEMENT, JSTokenTypes.RBRACE),
                 types(child(function, JSElementTypes.BLOCK_STATEMENT)));
  }

  @Test
  void aTypeScriptInterfaceWithoutANameIsAnErrorAndTheRestIsStillParsed() {
    ASTNode file = parseTypeScript("interface { }\ninterface Named { }");
    List<IElementType> types = types(file);
    assertTrue(types.contains(PsiBuilderImpl.ERROR_ELEMENT), types.toString());
    // Only Named yields an interface node; the nameless one leaves an error instead.
    List<ASTNode> interfaces = children(file).stream().filter(c -> c.getElementType() == JSStubElementTypes.TYPESCRIPT_INTERFACE).toList();
    assertEquals(1, interfaces.size());
    assertEquals("Named", child(interfaces.get(0), JSElementTypes.REFERENCE_EXPRESSION).getText());
  }

  /**
   * Depth-first search of the node and all its non-white-space descendants.
   */
  private static boolean contains(ASTNode node, IElementType type) {
    return node.getElementType() == type || children(node).stream().anyMatch(c -> contains(c, type));
  }

  @Test
  void aComparisonAfterAParenthesizedExpressionAtTheEndIsNoTypeArgumentList() {
    // "<" after ")" is read as less-than here, so no type argument list appears anywhere in the
    // tree.
    assertFalse(contains(parseTypeScript("x = ( a ) < b"), JSElementTypes.TYPE_ARGUMENT_LIST));
  }
}
