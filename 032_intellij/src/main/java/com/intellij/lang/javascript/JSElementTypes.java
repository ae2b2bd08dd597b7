/*
 * Defines the element types that label nodes in the JavaScript syntax tree, and groups related
 * types from the JavaScript, TypeScript, ES6, Flow, ActionScript and Nashorn tables into token
 * sets. Most composite types override construct to turn a parsed ASTNode into its PSI
 * implementation. LITERAL_AS_ATTRIBUTE_VALUE builds its small tree straight from text without a
 * lexer. EmbeddedContentElementType reparses embedded script lazily: both of its parse entry
 * points call createBuilderAndParse. That method builds a layered lexer through
 * createStripperLexer, picks a parser from the type's language, stores the parser's dialect on the
 * builder and then runs parseJS.
 */
package com.intellij.lang.javascript;

import com.intellij.embedding.EmbeddingElementType;
import com.intellij.lang.ASTFactory;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LighterASTNode;
import com.intellij.lang.LighterLazyParseableNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.javascript.dialects.JSLanguageLevel;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.nashorn.NashornJSElementTypes;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.parsing.JavaScriptParserBase;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.e4x.impl.JSE4XFilterQueryArgumentListImpl;
import com.intellij.lang.javascript.psi.e4x.impl.JSE4XNamespaceReferenceImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.JSRequiresStatementImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptAsExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptNewExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeAssertionImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSConditionalCompileVariableReferenceImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSGenericSignatureImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSSuperExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSArgumentListImpl;
import com.intellij.lang.javascript.psi.impl.JSArrayComprehensionImpl;
import com.intellij.lang.javascript.psi.impl.JSArrayLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSBinaryExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSBreakStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSCatchBlockImpl;
import com.intellij.lang.javascript.psi.impl.JSCommaExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSConditionalExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSContinueStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSDoWhileStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSEmbeddedContentImpl;
import com.intellij.lang.javascript.psi.impl.JSEmptyStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSExpressionStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSForInStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSForStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSGeneratorExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSIfStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSIndexedPropertyAccessExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSLabeledStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSLetExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSLetStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSLocalVariableImpl;
import com.intellij.lang.javascript.psi.impl.JSParenthesizedExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPostfixExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPrefixExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSSwitchStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSThisExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSThrowStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSTryStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSWhileStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSWithStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSYieldExpressionImpl;
import com.intellij.lang.javascript.types.JSBlockStatementElementType;
import com.intellij.lang.javascript.types.JSCaseClauseElementType;
import com.intellij.lang.javascript.types.JSNewExpressionElementType;
import com.intellij.lang.javascript.types.PsiGenerator;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lexer.FlexAdapter;
import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.lexer.MergingLexerAdapter;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.impl.source.tree.TreeElement;
import com.intellij.psi.tree.CustomParsingType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.ILazyParseableElementType;
import com.intellij.psi.tree.ILightLazyParseableElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.util.CharTable;
import com.intellij.util.diff.FlyweightCapableTreeStructure;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JSElementTypes extends JSStubElementTypes {
  /**
   * The three embedded-content types differ only in the language passed in. createBuilderAndParse
   * reads that language through getLanguage to choose both the lexer options and the parser. So
   * JSX or ES6 content gets its own dialect's parser whenever that language is a
   * JSLanguageDialect.
   */
  IElementType EMBEDDED_CONTENT = new EmbeddedContentElementType(JavascriptLanguage.INSTANCE);
  IElementType JSX_EMBEDDED_CONTENT = new EmbeddedContentElementType(JavaScriptSupportLoader.JSX_HARMONY);
  IElementType ES6_EMBEDDED_CONTENT = new EmbeddedContentElementType(JavaScriptSupportLoader.ECMA_SCRIPT_6);

  /**
   * This is an alias, not a new type: it is the same instance as XmlElementType.XML_TEXT, so
   * identity comparisons against either name match the same nodes.
   */
  IElementType XML_TEXT = XmlElementType.XML_TEXT;
  /**
   * This builds the same PSI class as EmbeddedContentElementType.construct. Here, though, it is a
   * plain composite created by the parser rather than a lazily reparsed chameleon.
   */
  IElementType EMBEDDED_EXPRESSION = new JSCompositeElementType("EMBEDDED_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSEmbeddedContentImpl(node);
    }
  };

  /**
   * Each anonymous JSCompositeElementType below follows one pattern. The string is the type's
   * debug name, and construct maps a node of this type to its PSI class. Changing the class
   * returned changes what every consumer of that node type receives.
   */
  IElementType ARGUMENT_LIST = new JSCompositeElementType("ARGUMENT_LIST") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSArgumentListImpl(node);
    }
  };
  IElementType E4X_FILTER_QUERY_ARGUMENT_LIST = new JSCompositeElementType("E4X_FILTER_QUERY_ARGUMENT_LIST") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSE4XFilterQueryArgumentListImpl(node);
    }
  };
  IElementType E4X_NAMESPACE_REFERENCE = new JSCompositeElementType("E4X_NAMESPACE_REFERENCE") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSE4XNamespaceReferenceImpl(node);
    }
  };

  IElementType SUPER_EXPRESSION = new JSCompositeElementType("SUPER_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSSuperExpressionImpl(node);
    }
  };
  IElementType GENERIC_SIGNATURE = new JSCompositeElementType("GENERIC_SIGNATURE") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSGenericSignatureImpl(node);
    }
  };
  IElementType CONDITIONAL_COMPILE_VARIABLE_REFERENCE = new JSCompositeElementType("CONDITIONAL_COMPILE_VARIABLE_REFERENCE") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSConditionalCompileVariableReferenceImpl(node);
    }
  };

  /**
   * Declared with its concrete class rather than IElementType, so callers can reach
   * JSBlockStatementElementType's own members without a cast.
   */
  JSBlockStatementElementType BLOCK_STATEMENT = new JSBlockStatementElementType();
  IElementType LABELED_STATEMENT = new JSCompositeElementType("LABELED_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSLabeledStatementImpl(node);
    }
  };
  IElementType EXPRESSION_STATEMENT = new JSCompositeElementType("EXPRESSION_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSExpressionStatementImpl(node);
    }
  };
  IElementType LET_STATEMENT = new JSCompositeElementType("LET_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSLetStatementImpl(node);
    }
  };
  IElementType EMPTY_STATEMENT = new JSCompositeElementType("EMPTY_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSEmptyStatementImpl(node);
    }
  };
  IElementType IF_STATEMENT = new JSCompositeElementType("IF_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSIfStatementImpl(node);
    }
  };
  IElementType CONTINUE_STATEMENT = new JSCompositeElementType("CONTINUE_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSContinueStatementImpl(node);
    }
  };
  IElementType BREAK_STATEMENT = new JSCompositeElementType("BREAK_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSBreakStatementImpl(node);
    }
  };
  IElementType WITH_STATEMENT = new JSCompositeElementType("WITH_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSWithStatementImpl(node);
    }
  };
  IElementType THROW_STATEMENT = new JSCompositeElementType("THROW_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSThrowStatementImpl(node);
    }
  };

  IElementType TRY_STATEMENT = new JSCompositeElementType("TRY_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSTryStatementImpl(node);
    }
  };
  IElementType CATCH_BLOCK = new JSCompositeElementType("CATCH_BLOCK") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSCatchBlockImpl(node);
    }
  };

  /**
   * Case clauses use a dedicated element type class instead of an anonymous construct override, so
   * their PSI creation lives in JSCaseClauseElementType.
   */
  IElementType CASE_CLAUSE = new JSCaseClauseElementType();
  IElementType SWITCH_STATEMENT = new JSCompositeElementType("SWITCH_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSSwitchStatementImpl(node);
    }
  };

  IElementType FOR_STATEMENT = new JSCompositeElementType("FOR_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSForStatementImpl(node);
    }
  };
  IElementType FOR_IN_STATEMENT = new JSCompositeElementType("FOR_IN_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSForInStatementImpl(node);
    }
  };

  IElementType WHILE_STATEMENT = new JSCompositeElementType("WHILE_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSWhileStatementImpl(node);
    }
  };
  /**
   * The field name DOWHILE_STATEMENT differs from the debug name "DO_WHILE_STATEMENT". A search
   * for one will not find the other.
   */
  IElementType DOWHILE_STATEMENT = new JSCompositeElementType("DO_WHILE_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSDoWhileStatementImpl(node);
    }
  };
  IElementType REQUIRES_STATEMENT = new JSCompositeElementType("REQUIRES_STATEMENT") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSRequiresStatementImpl(node);
    }
  };
  /**
   * There is no construct override here, as with GWT_REFERENCE_EXPRESSION, XML_LITERAL_EXPRESSION
   * and SPREAD_EXPRESSION. The PSI for these comes from JSCompositeElementType's own construct.
   */
  IElementType MIXIN_STATEMENT = new JSCompositeElementType("MIXIN_STATEMENT");

  IElementType THIS_EXPRESSION = new JSCompositeElementType("THIS_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSThisExpressionImpl(node);
    }
  };
  IElementType REFERENCE_EXPRESSION = new JSCompositeElementType("REFERENCE_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSReferenceExpressionImpl(node);
    }
  };
  IElementType LOCAL_VARIABLE = new JSCompositeElementType("LOCAL_VARIABLE") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSLocalVariableImpl(node);
    }
  };
  IElementType GWT_REFERENCE_EXPRESSION = new JSCompositeElementType("GWT_REFERENCE_EXPRESSION");
  IElementType XML_LITERAL_EXPRESSION = new JSCompositeElementType("XML_LITERAL_EXPRESSION");

  /**
   * Builds an XML_ATTRIBUTE_VALUE composite directly from the raw text. It holds up to three
   * leaves in order: an opening-quote token, the value token and a closing-quote token. The two
   * quote characters are not required to match, so 'abc" loses both quotes.
   */
  IElementType LITERAL_AS_ATTRIBUTE_VALUE = new CustomParsingType("LITERAL_AS_ATTRIBUTE_VALUE", JavascriptLanguage.INSTANCE) {
    public ASTNode parse(CharSequence text, CharTable table) {
      final CompositeElement attributeValue = ASTFactory.composite(XmlElementType.XML_ATTRIBUTE_VALUE);
      final int length = text.length();
      // A quote at position 0 is skipped by starting the value at index 1. Empty text gives
      // beginIndex 0 and endIndex -1, so no leaf is added and an empty composite is returned.
      int beginIndex = length > 0 && isQuote(text.charAt(0)) ? 1 : 0;
      // endIndex is inclusive. For "abc" (length 5): beginIndex is 1 and endIndex is 3, so the
      // value is characters 1..3, abc. For abc (length 3): endIndex is 2 and the whole text is the
      // value. The length > 1 test stops a lone quote from counting as both opening and closing
      // quote.
      int endIndex = length > 1 && isQuote(text.charAt(length - 1)) ? length - 2 : length - 1;

      if (beginIndex == 1) {
        // The text is interned through the CharTable, so leaves with equal text can share one
        // sequence instead of each holding its own copy.
        TreeElement valueStart = ASTFactory.leaf(JSTokenTypes.XML_ATTR_VALUE_START, table.intern(text, 0, 1));
        // Children are added raw, without change notifications, because the composite was just
        // created here and is not yet part of any tree.
        attributeValue.rawAddChildrenWithoutNotifications(valueStart);
      }
      // A value leaf exists only when at least one character lies between the quotes. For ""
      // (length 2), beginIndex 1 and endIndex 0 give -1, so only the two quote leaves are added.
      if (endIndex - beginIndex >= 0) {
        TreeElement value = ASTFactory.leaf(JSTokenTypes.XML_ATTR_VALUE, table.intern(text, beginIndex, endIndex + 1));
        attributeValue.rawAddChildrenWithoutNotifications(value);
      }
      // This is true only when the closing-quote check moved endIndex back by one. For a single "
      // (length 1), endIndex stays 0 and 0 < 0 fails, so the result holds just the opening-quote
      // leaf.
      if (endIndex < length - 1) {
        TreeElement endToken = ASTFactory.leaf(JSTokenTypes.XML_ATTR_VALUE_END, table.intern(text, length - 1, length));
        attributeValue.rawAddChildrenWithoutNotifications(endToken);
      }

      return attributeValue;
    }

    private boolean isQuote(final char charValue) {
      return charValue == '\'' || charValue == '\"';
    }
  };

  IElementType PARENTHESIZED_EXPRESSION = new JSCompositeElementType("PARENTHESIZED_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSParenthesizedExpressionImpl(node);
    }
  };
  IElementType ARRAY_LITERAL_EXPRESSION = new JSCompositeElementType("ARRAY_LITERAL_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSArrayLiteralExpressionImpl(node);
    }

  };
  IElementType YIELD_EXPRESSION = new JSCompositeElementType("YIELD_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSYieldExpressionImpl(node);
    }
  };

  IElementType CONDITIONAL_EXPRESSION = new JSCompositeElementType("CONDITIONAL_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSConditionalExpressionImpl(node);
    }
  };
  IElementType ARRAY_COMPREHENSION = new JSCompositeElementType("ARRAY_COMPREHENSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSArrayComprehensionImpl(node);
    }
  };
  IElementType BINARY_EXPRESSION = new JSCompositeElementType("BINARY_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSBinaryExpressionImpl(node);
    }
  };
  IElementType PREFIX_EXPRESSION = new JSCompositeElementType("PREFIX_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSPrefixExpressionImpl(node);
    }
  };
  IElementType POSTFIX_EXPRESSION = new JSCompositeElementType("POSTFIX_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSPostfixExpressionImpl(node);
    }
  };
  IElementType COMMA_EXPRESSION = new JSCompositeElementType("COMMA_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSCommaExpressionImpl(node);
    }
  };
  /**
   * Reuses JSNewExpressionElementType but builds TypeScriptNewExpressionImpl. The "TS:" prefix
   * keeps its external id distinct from the id the parent class returns. Because shouldCreateStub
   * returns false, these nodes never get stubs and exist only in the full AST.
   */
  IElementType TYPESCRIPT_NEW_EXPRESSION = new JSNewExpressionElementType() {
    @Override
    public JSElement construct(final ASTNode node) {
      return new TypeScriptNewExpressionImpl(node);
    }

    @NotNull
    @Override
    public String getExternalId() {
      return "TS:" + super.getExternalId();
    }

    @Override
    public boolean shouldCreateStub(ASTNode node) {
      return false;
    }
  };
  /**
   * Lets callers test for either kind of new expression with one set lookup. The set is folded
   * into EXPRESSIONS further down.
   */
  TokenSet NEW_EXPRESSIONS = TokenSet.create(JSElementTypes.NEW_EXPRESSION, JSElementTypes.TYPESCRIPT_NEW_EXPRESSION);

  IElementType INDEXED_PROPERTY_ACCESS_EXPRESSION = new JSCompositeElementType("INDEXED_PROPERTY_ACCESS_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSIndexedPropertyAccessExpressionImpl(node);
    }
  };

  IElementType LET_EXPRESSION = new JSCompositeElementType("LET_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSLetExpressionImpl(node);
    }
  };

  IElementType SPREAD_EXPRESSION = new JSCompositeElementType("SPREAD_EXPRESSION");
  IElementType GENERATOR_EXPRESSION = new JSCompositeElementType("GENERATOR_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSGeneratorExpressionImpl(node);
    }
  };
  IElementType TYPE_ASSERTION = new JSCompositeElementType("TYPE_ASSERTION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new TypeScriptTypeAssertionImpl(node);
    }
  };
  IElementType TYPE_AS_EXPRESSION = new JSCompositeElementType("TYPESCRIPT_AS_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new TypeScriptAsExpressionImpl(node);
    }
  };

  /**
   * The union of every TypeScript type node with the ES6 object and single types and three Flow
   * type nodes. A node counts as a type here only if it belongs to one of these.
   */
  TokenSet TYPESCRIPT_OR_ES6_TYPES = TokenSet.orSet(
    TypeScriptElementTypes.TYPESCRIPT_TYPES,
    TokenSet.create(
      ES6ElementTypes.OBJECT_TYPE,
      ES6ElementTypes.SINGLE_TYPE,
      FlowJSElementTypes.BOOLEAN_LITERAL_TYPE,
      FlowJSElementTypes.MAYBE_TYPE,
      FlowJSElementTypes.NUMBER_LITERAL_TYPE
    )
  );
  /**
   * Covers both destructuring patterns and the elements and parameters built from them, so one
   * check matches any destructuring node.
   */
  TokenSet DESTRUCTURING_CONTAINERS = TokenSet.create(
    JSElementTypes.DESTRUCTURING_OBJECT,
    JSElementTypes.DESTRUCTURING_ARRAY,
    JSElementTypes.DESTRUCTURING_ELEMENT,
    JSElementTypes.DESTRUCTURING_PARAMETER
  );

  /**
   * Groups the variable declarations of the plain, local, TypeScript and ActionScript kinds, plus
   * TypeScript fields, under one membership test.
   */
  TokenSet BODY_VARIABLES = TokenSet.create(
    JSElementTypes.VARIABLE,
    JSElementTypes.LOCAL_VARIABLE,
    TypeScriptElementTypes.TYPESCRIPT_VARIABLE,
    ActionScriptElementTypes.VARIABLE,
    TypeScriptElementTypes.TYPESCRIPT_FIELD
  );

  TokenSet FUNCTION_DECLARATIONS = TokenSet.create(
    JSElementTypes.FUNCTION_DECLARATION,
    JSElementTypes.TYPESCRIPT_FUNCTION,
    ActionScriptElementTypes.FUNCTION_DECLARATION
  );

  TokenSet FUNCTION_EXPRESSIONS = TokenSet.create(
    JSElementTypes.FUNCTION_EXPRESSION,
    JSElementTypes.TYPESCRIPT_FUNCTION_EXPRESSION);

  TokenSet FUNCTION_PROPERTIES = TokenSet.create(ES6ElementTypes.FUNCTION_PROPERTY, JSElementTypes.TYPESCRIPT_FUNCTION_PROPERTY);

  /**
   * This set decides what counts as an expression for any code that checks against it. An
   * expression type missing from the list, or from the two sets unioned in, fails that check. It
   * must be declared after FUNCTION_EXPRESSIONS and NEW_EXPRESSIONS: interface fields initialize
   * in textual order, and a qualified reference to a later field would read null.
   */
  TokenSet EXPRESSIONS = TokenSet.orSet(TokenSet.create(
    THIS_EXPRESSION, REFERENCE_EXPRESSION, LITERAL_EXPRESSION,
    PARENTHESIZED_EXPRESSION, ARRAY_LITERAL_EXPRESSION,
    OBJECT_LITERAL_EXPRESSION, ASSIGNMENT_EXPRESSION,
    CONDITIONAL_EXPRESSION,
    BINARY_EXPRESSION, PREFIX_EXPRESSION, POSTFIX_EXPRESSION,
    COMMA_EXPRESSION, INDEXED_PROPERTY_ACCESS_EXPRESSION,
    DESTRUCTURING_ELEMENT,
    CALL_EXPRESSION,
    DEFINITION_EXPRESSION, XML_LITERAL_EXPRESSION, SUPER_EXPRESSION, LET_EXPRESSION, ARRAY_COMPREHENSION, STRING_TEMPLATE_EXPRESSION, GENERATOR_EXPRESSION,
    TYPE_ASSERTION,
    YIELD_EXPRESSION,
    ES6ElementTypes.CLASS_EXPRESSION,
    DESTRUCTURING_PARAMETER,
    ES6ElementTypes.META_PROPERTY,
    TYPE_AS_EXPRESSION,
    NashornJSElementTypes.EXEC_STRING,
    NashornJSElementTypes.HEREDOC,
    TYPESCRIPT_CLASS_EXPRESSION,
    FlowJSElementTypes.TYPE_CAST,
    ES6ElementTypes.BIND_EXPRESSION
  ),
                                                           FUNCTION_EXPRESSIONS,
                                                           NEW_EXPRESSIONS
  );

  /**
   * EXTENDS_LISTS covers the two extends-list kinds. EXTENDS_IMPLEMENTS_LISTS adds IMPLEMENTS_LIST
   * for checks that treat both kinds of supertype list alike.
   */
  TokenSet EXTENDS_LISTS = TokenSet.create(JSElementTypes.DEFAULT_EXTENDS_LIST, ES6_EXTENDS_LIST);
  TokenSet EXTENDS_IMPLEMENTS_LISTS = TokenSet.create(JSElementTypes.DEFAULT_EXTENDS_LIST, ES6_EXTENDS_LIST, IMPLEMENTS_LIST);

  /**
   * A chameleon node type whose contents are parsed only on demand. It supports both the full-tree
   * path (doParseContents) and the light-tree path (parseContents), and both call
   * createBuilderAndParse. The debug name is always "EMBEDDED_CONTENT", so instances are told
   * apart only by their language.
   */
  public class EmbeddedContentElementType extends ILazyParseableElementType implements ILightLazyParseableElementType, EmbeddingElementType, PsiGenerator {

    public EmbeddedContentElementType(Language lang) {
      super("EMBEDDED_CONTENT", lang);
    }

    /**
     * The light-tree path needs the containing file only to obtain the project, and asserts that
     * one exists. It returns the builder's light tree rather than building full AST nodes.
     */
    public FlyweightCapableTreeStructure<LighterASTNode> parseContents(final LighterLazyParseableNode chameleon) {
      final PsiFile file = chameleon.getContainingFile();
      assert file != null : chameleon;
      final PsiBuilder builder = createBuilderAndParse(null, chameleon, file.getProject());
      return builder.getLightTree();
    }

    /**
     * The root of the built tree corresponds to the chameleon itself, so its first child is
     * returned as the parsed contents to place under the chameleon.
     */
    protected ASTNode doParseContents(@NotNull final ASTNode chameleon, @NotNull final PsiElement psi) {
      final PsiBuilder builder = createBuilderAndParse(chameleon, null, psi.getProject());
      return builder.getTreeBuilt().getFirstChildNode();
    }

    /**
     * Exactly one of chameleon and lightNode is expected to be non-null; chameleon wins if both
     * are given. The text comes from chameleon.getChars() or lightNode.getText() to match the path
     * taken.
     */
    private PsiBuilder createBuilderAndParse(@Nullable final ASTNode chameleon, @Nullable final LighterLazyParseableNode lightNode, final Project project) {
      final Language lang = getLanguage();
      final Lexer lexer = createStripperLexer(lang);
      final PsiBuilder builder;
      if (chameleon != null) {
        builder = PsiBuilderFactory.getInstance().createBuilder(project, chameleon, lexer, lang, chameleon.getChars());
      } else {
        assert lightNode != null;
        builder = PsiBuilderFactory.getInstance().createBuilder(project, lightNode, lexer, lang, lightNode.getText());
      }

      // A dialect language supplies its own parser. Any other language falls back to a plain
      // JavaScriptParser created with a null first argument.
      final JavaScriptParser parser = lang instanceof JSLanguageDialect ? ((JSLanguageDialect)lang).createParser(builder) 
                                                                        : new JavaScriptParser(null, builder);
      // The dialect is stored on the builder before parseJS runs, so parsing code that reads
      // JS_DIALECT_KEY from the builder sees it.
      builder.putUserData(JavaScriptParserBase.JS_DIALECT_KEY, parser.getDialect());

      // The parser receives this type, so the tree it produces is rooted in the same element type
      // that asked for the reparse.
      parser.parseJS(this);
      return builder;
    }

    /**
     * The outer layer runs the _JSInHtmlStripper lexer and merges runs of adjacent tokens in
     * XML_JS_TEXT_SET into one token. Each resulting XML_JS_TEXT token is then re-lexed by a
     * JSFlexAdapter layer configured with the dialect's options. The method is protected so
     * subclasses can change the stripping lexer.
     */
    protected Lexer createStripperLexer(final Language baseLanguage) {
      final LayeredLexer lexer = new LayeredLexer(new MergingLexerAdapter(new FlexAdapter(new _JSInHtmlStripper()), JSTokenTypes.XML_JS_TEXT_SET));
      // Languages that are not JSLanguageDialect instances take the options of the default
      // language level's dialect, so the inner lexer always gets an option holder.
      final DialectOptionHolder optionHolder = baseLanguage instanceof JSLanguageDialect ? ((JSLanguageDialect)baseLanguage).getOptionHolder() : JSLanguageLevel.DEFAULT.getDialect().getOptionHolder(); 
      lexer.registerLayer(new JSFlexAdapter(optionHolder), JSTokenTypes.XML_JS_TEXT);
      return lexer;
    }

    /**
     * Both lazy paths yield nodes of this type, and each one is wrapped as JSEmbeddedContentImpl,
     * the same PSI class EMBEDDED_EXPRESSION builds.
     */
    @Override
    @Nullable
    public PsiElement construct(ASTNode node) {
      return new JSEmbeddedContentImpl(node);
    }
  }
}
