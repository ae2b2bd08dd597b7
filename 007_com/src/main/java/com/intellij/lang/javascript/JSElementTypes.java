/*
 * Declares the element types that tag JavaScript, E4X, JSX and TypeScript tree nodes, and the
 * token sets that group them into statements, expressions, variables, parameters, functions and
 * TypeScript types. Most types are JSCompositeElementType subclasses whose construct override
 * wraps a node in the matching PSI implementation. Several types are reused from
 * JSStubElementTypes and TypeScriptStubElementTypes, so set membership tests match the same
 * instances. LITERAL_AS_ATTRIBUTE_VALUE builds its small subtree straight from text, and
 * EMBEDDED_CONTENT parses its content lazily with the dialect of the project's language level. The
 * nested provider builds further sets by enumerating registered element types, so its results
 * depend on which types exist when it is initialized.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.LighterASTNode;
import com.intellij.lang.LighterLazyParseableNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.e4x.impl.JSE4XFilterQueryArgumentListImpl;
import com.intellij.lang.javascript.psi.e4x.impl.JSE4XNamespaceReferenceImpl;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.JSAwaitStatementImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.JSQuasiLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.JSRequiresStatementImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptAsExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImportStatementImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeAssertionImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSConditionalCompileVariableReferenceImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSGenericSignatureImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSSuperExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSArgumentListImpl;
import com.intellij.lang.javascript.psi.impl.JSArrayComprehensionImpl;
import com.intellij.lang.javascript.psi.impl.JSBinaryExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSBlockStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSBreakStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSCatchBlockImpl;
import com.intellij.lang.javascript.psi.impl.JSCommaExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSConditionalExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSContinueStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSDoWhileStatementImpl;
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
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.lang.javascript.types.JSCaseClauseElementType;
import com.intellij.lang.javascript.types.JSClassElementType;
import com.intellij.lang.javascript.types.JSPropertyElementType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.ILazyParseableElementType;
import com.intellij.psi.tree.ILightLazyParseableElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.diff.FlyweightCapableTreeStructure;

/**
 * Every field here is implicitly public static final and is created once, when the interface is
 * initialized. Constants from JSStubElementTypes, such as VAR_STATEMENT or FUNCTION_EXPRESSION,
 * are used in the sets below without qualification because they are inherited.
 */
public interface JSElementTypes extends JSStubElementTypes {

  /**
   * The content under this type is not parsed with its parent; EmbeddedContentElementType at the
   * end of the file parses it on demand into a light tree.
   */
  IElementType EMBEDDED_CONTENT = new EmbeddedContentElementType();
  // The literal, call, new, assignment, object and array literal, definition, destructuring, spread, property, return and
  // embedded expression types are the inherited JSStubElementTypes instances, so each node kind has one type and one PSI class.

  IElementType ARGUMENT_LIST = new JSCompositeElementType("ARGUMENT_LIST") {
    // Each construct override wraps the given node in its PSI class and passes the node on, so the
    // PSI object reads its children and text from that node.
    @Override public JSElement construct(ASTNode node) { return new JSArgumentListImpl(node); }
  };
  IElementType E4X_FILTER_QUERY_ARGUMENT_LIST = new JSCompositeElementType("E4X_FILTER_QUERY_ARGUMENT_LIST") {
    @Override public JSElement construct(ASTNode node) { return new JSE4XFilterQueryArgumentListImpl(node); }
  };
  IElementType E4X_NAMESPACE_REFERENCE = new JSCompositeElementType("E4X_NAMESPACE_REFERENCE") {
    @Override public JSElement construct(ASTNode node) { return new JSE4XNamespaceReferenceImpl(node); }
  };
  IElementType SUPER_EXPRESSION = new JSCompositeElementType("SUPER_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSSuperExpressionImpl(node); }
  };
  IElementType GENERIC_SIGNATURE = new JSCompositeElementType("GENERIC_SIGNATURE") {
    @Override public JSElement construct(ASTNode node) {
      return new JSGenericSignatureImpl(node);
    }
  };
  IElementType CONDITIONAL_COMPILE_VARIABLE_REFERENCE = new JSCompositeElementType("CONDITIONAL_COMPILE_VARIABLE_REFERENCE") {
    @Override public JSElement construct(ASTNode node) { return new JSConditionalCompileVariableReferenceImpl(node); }
  };

  IElementType BLOCK_STATEMENT = new JSCompositeElementType("BLOCK_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSBlockStatementImpl(node); }
  };
  IElementType LABELED_STATEMENT = new JSCompositeElementType("LABELED_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSLabeledStatementImpl(node); }
  };
  IElementType EXPRESSION_STATEMENT = new JSCompositeElementType("EXPRESSION_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSExpressionStatementImpl(node); }
  };
  IElementType LET_STATEMENT = new JSCompositeElementType("LET_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSLetStatementImpl(node); }
  };
  IElementType EMPTY_STATEMENT = new JSCompositeElementType("EMPTY_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSEmptyStatementImpl(node); }
  };
  IElementType IF_STATEMENT = new JSCompositeElementType("IF_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSIfStatementImpl(node); }
  };
  IElementType CONTINUE_STATEMENT = new JSCompositeElementType("CONTINUE_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSContinueStatementImpl(node); }
  };
  IElementType BREAK_STATEMENT = new JSCompositeElementType("BREAK_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSBreakStatementImpl(node); }
  };
  IElementType WITH_STATEMENT = new JSCompositeElementType("WITH_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSWithStatementImpl(node); }
  };
  IElementType THROW_STATEMENT = new JSCompositeElementType("THROW_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSThrowStatementImpl(node); }
  };
  IElementType TRY_STATEMENT = new JSCompositeElementType("TRY_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSTryStatementImpl(node); }
  };

  IElementType CATCH_BLOCK = new JSCompositeElementType("CATCH_BLOCK") {
    @Override public JSElement construct(ASTNode node) { return new JSCatchBlockImpl(node); }
  };

  /**
   * Built as a JSCaseClauseElementType rather than an anonymous composite, so
   * getCaseClauseTokenSet finds it through its instanceof test and it lands in CASE_CLAUSES.
   */
  IElementType CASE_CLAUSE = new JSCaseClauseElementType();

  IElementType SWITCH_STATEMENT = new JSCompositeElementType("SWITCH_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSSwitchStatementImpl(node); }
  };
  IElementType FOR_STATEMENT = new JSCompositeElementType("FOR_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSForStatementImpl(node); }
  };
  IElementType FOR_IN_STATEMENT = new JSCompositeElementType("FOR_IN_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSForInStatementImpl(node); }
  };
  IElementType WHILE_STATEMENT = new JSCompositeElementType("WHILE_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSWhileStatementImpl(node); }
  };
  /**
   * The debug name is DO_WHILE_STATEMENT while the field is DOWHILE_STATEMENT, so code that
   * matches on the type's string must use the former.
   */
  IElementType DOWHILE_STATEMENT = new JSCompositeElementType("DO_WHILE_STATEMENT") {
    //do - while
    @Override public JSElement construct(ASTNode node) { return new JSDoWhileStatementImpl(node); }
  };
  
  IElementType REQUIRES_STATEMENT = new JSCompositeElementType("REQUIRES_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSRequiresStatementImpl(node); }
  };

  /**
   * No construct override, so PSI creation for this node uses whatever JSCompositeElementType
   * itself provides. The type is not in STATEMENTS.
   */
  IElementType MIXIN_STATEMENT = new JSCompositeElementType("MIXIN_STATEMENT");

  IElementType AWAIT_STATEMENT = new JSCompositeElementType("AWAIT_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSAwaitStatementImpl(node); }
  };
  
  /**
   * Added to STATEMENTS, so an import in TypeScript counts as a statement alongside the inherited
   * IMPORT_STATEMENT.
   */
  IElementType TYPESCRIPT_IMPORT_STATEMENT = new JSCompositeElementType("TYPESCRIPT_IMPORT_STATEMENT") {
    @Override public JSElement construct(ASTNode node) {
      return new TypeScriptImportStatementImpl(node);
    }
  };

  // Statements
  TokenSet STATEMENTS = TokenSet.create(
      BLOCK_STATEMENT,
      LABELED_STATEMENT,
      VAR_STATEMENT,
      EMPTY_STATEMENT,
      IF_STATEMENT,
      CONTINUE_STATEMENT,
      BREAK_STATEMENT,
      WITH_STATEMENT,
      RETURN_STATEMENT,
      THROW_STATEMENT,
      TRY_STATEMENT,
      SWITCH_STATEMENT,
      FOR_IN_STATEMENT,
      FOR_STATEMENT,
      WHILE_STATEMENT,
      DOWHILE_STATEMENT,
      EXPRESSION_STATEMENT,
      LET_STATEMENT,
      IMPORT_STATEMENT,
      PACKAGE_STATEMENT,
      USE_NAMESPACE_DIRECTIVE,
      REQUIRES_STATEMENT,
      TYPESCRIPT_IMPORT_STATEMENT
  );

  IElementType THIS_EXPRESSION = new JSCompositeElementType("THIS_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSThisExpressionImpl(node); }
  };
  IElementType REFERENCE_EXPRESSION = new JSCompositeElementType("REFERENCE_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSReferenceExpressionImpl(node); }
  };
  /**
   * Listed in both VARIABLES and BODY_VARIABLES, next to the inherited VARIABLE.
   */
  IElementType LOCAL_VARIABLE = new JSCompositeElementType("LOCAL_VARIABLE") {
    @Override public JSElement construct(ASTNode node) { return new JSLocalVariableImpl(node); }
  };
  /**
   * Like MIXIN_STATEMENT, this has no construct override and is not listed in EXPRESSIONS.
   */
  IElementType GWT_REFERENCE_EXPRESSION = new JSCompositeElementType("GWT_REFERENCE_EXPRESSION");
  /** The text between the tags of an XML literal. */
  IElementType XML_TEXT = new JSElementType("XML_TEXT");
  /**
   * A JavaScript literal standing as the value of an XML literal's attribute. Builds an XML attribute value from raw text without
   * running a lexer: a leading or trailing quote becomes its own token, and the text between them becomes a single value token.
   */
  IElementType LITERAL_AS_ATTRIBUTE_VALUE = new com.intellij.psi.tree.CustomParsingType("LITERAL_AS_ATTRIBUTE_VALUE", JavascriptLanguage.INSTANCE) {
    // Returns a detached XML_ATTRIBUTE_VALUE composite with up to three leaves, each interned in
    // the given table. Children are attached with rawAddChildrenWithoutNotifications, so no change
    // events fire while the node is being built.
    @Override
    public @org.jetbrains.annotations.NotNull ASTNode parse(@org.jetbrains.annotations.NotNull CharSequence text,
                                                            @org.jetbrains.annotations.NotNull com.intellij.util.CharTable table) {
      final com.intellij.psi.impl.source.tree.CompositeElement attributeValue =
        com.intellij.lang.ASTFactory.composite(com.intellij.psi.xml.XmlElementType.XML_ATTRIBUTE_VALUE);
      final int length = text.length();
      // Empty text gives beginIndex 0 and endIndex -1; the two checks below then both fail, and an
      // XML_ATTRIBUTE_VALUE with no children is returned.
      int beginIndex = length > 0 && isQuote(text.charAt(0)) ? 1 : 0;
      // endIndex is inclusive: for "abc" (length 5) the start quote covers 0..1, the value 1..4 and the end quote 4..5.
      int endIndex = length > 1 && isQuote(text.charAt(length - 1)) ? length - 2 : length - 1;

      // The start token covers only the first character, range 0 to 1.
      if (beginIndex == 1) {
        attributeValue.rawAddChildrenWithoutNotifications(com.intellij.lang.ASTFactory.leaf(JSTokenTypes.XML_ATTR_VALUE_START, table.intern(text, 0, 1)));
      }
      // The value token is skipped when nothing lies between the quotes.
      if (endIndex - beginIndex >= 0) {
        // The upper bound is endIndex + 1 because intern takes an exclusive end. For abc with no
        // quotes (length 3), beginIndex is 0 and endIndex is 2, so the value covers 0 to 3 and no
        // quote tokens are made.
        attributeValue.rawAddChildrenWithoutNotifications(com.intellij.lang.ASTFactory.leaf(JSTokenTypes.XML_ATTR_VALUE, table.intern(text, beginIndex, endIndex + 1)));
      }
      // A single quote character on its own (length 1) produces only a start token.
      if (endIndex < length - 1) {
        // Two quotes alone (length 2) give beginIndex 1 and endIndex 0, so the value is skipped
        // while both quote tokens are made. Each end is tested on its own, so the opening and
        // closing quote need not be the same character.
        attributeValue.rawAddChildrenWithoutNotifications(com.intellij.lang.ASTFactory.leaf(JSTokenTypes.XML_ATTR_VALUE_END, table.intern(text, length - 1, length)));
      }
      return attributeValue;
    }

    // Only the single quote and the double quote count; any other leading or trailing character
    // stays in the value token.
    private boolean isQuote(final char charValue) {
      return charValue == '\'' || charValue == '\"';
    }
  };
  IElementType XML_LITERAL_EXPRESSION = new JSCompositeElementType("XML_LITERAL_EXPRESSION") {
    // The XML literal is an XML tag, a tree node of its own, so it is made without the node; in a JSX dialect it is a JSX tag.
    @Override public JSElement construct(ASTNode node) {
      // Walks to the tree root because only the root's element type tells which language, and so
      // which dialect, the whole file uses. The loop runs once per ancestor, so its cost grows
      // with the node's depth.
      ASTNode root = node;
      while (root.getTreeParent() != null) root = root.getTreeParent();
      Language language = root.getElementType().getLanguage();
      // Only a JSLanguageDialect whose option holder has isJSX set gives the JSX form; any other
      // language, including non-dialect languages, gives the plain XML literal.
      return language instanceof JSLanguageDialect && ((JSLanguageDialect)language).getOptionHolder().isJSX
             ? new JSXXmlLiteralExpressionImpl() : new JSXmlLiteralExpressionImpl();
    }
  };
  IElementType PARENTHESIZED_EXPRESSION = new JSCompositeElementType("PARENTHESIZED_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSParenthesizedExpressionImpl(node); }
  };

  IElementType YIELD_EXPRESSION = new JSCompositeElementType("YIELD_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSYieldExpressionImpl(node); }
  };


  /**
   * A plain JSElementType, not a composite, so it has no construct override and yields no PSI
   * class of its own here.
   */
  IElementType DOT_SHARP = new JSElementType("DOT_SHARP");
  /**
   * The field is TYPE_AS_EXPRESSION but the debug name is TYPESCRIPT_AS_EXPRESSION.
   */
  IElementType TYPE_AS_EXPRESSION = new JSCompositeElementType("TYPESCRIPT_AS_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptAsExpressionImpl(node); }
  };
  IElementType CONDITIONAL_EXPRESSION = new JSCompositeElementType("CONDITIONAL_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSConditionalExpressionImpl(node); }
  };
  IElementType ARRAY_COMPREHENSION = new JSCompositeElementType("ARRAY_COMPREHENSION") {
    @Override public JSElement construct(ASTNode node) { return new JSArrayComprehensionImpl(node); }
  };
  IElementType BINARY_EXPRESSION = new JSCompositeElementType("BINARY_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSBinaryExpressionImpl(node); }
  };
  IElementType PREFIX_EXPRESSION = new JSCompositeElementType("PREFIX_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSPrefixExpressionImpl(node); }
  };
  IElementType POSTFIX_EXPRESSION = new JSCompositeElementType("POSTFIX_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSPostfixExpressionImpl(node); }
  };
  IElementType COMMA_EXPRESSION = new JSCompositeElementType("COMMA_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSCommaExpressionImpl(node); }
  };

  /**
   * Groups the plain and the TypeScript new expression so that EXPRESSIONS, which includes this
   * set, accepts both.
   */
  TokenSet NEW_EXPRESSIONS = TokenSet.create(NEW_EXPRESSION, TYPESCRIPT_NEW_EXPRESSION);
  /**
   * The same set instance as JSTokenTypes.COMMENTS, reachable here under the element types' name.
   */
  TokenSet COMMENTS = JSTokenTypes.COMMENTS;
  
  IElementType INDEXED_PROPERTY_ACCESS_EXPRESSION = new JSCompositeElementType("INDEXED_PROPERTY_ACCESS_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSIndexedPropertyAccessExpressionImpl(node); }
  };

  IElementType LET_EXPRESSION = new JSCompositeElementType("LET_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSLetExpressionImpl(node); }
  };


  /**
   * Listed in EXPRESSIONS.
   */
  IElementType QUASI_LITERAL_EXPRESSION = new JSCompositeElementType("QUASI_LITERAL_EXPRESSION") {
    @Override public JSElement construct(final ASTNode node) {
      return new JSQuasiLiteralExpressionImpl(node);
    }
  };



  IElementType GENERATOR_EXPRESSION = new JSCompositeElementType("GENERATOR_EXPRESSION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new JSGeneratorExpressionImpl(node);
    }
  };

  // The TypeScript type and member nodes are TypeScriptStubElementTypes' instances, so its type sets match them.
  IElementType OBJECT_TYPE = TypeScriptStubElementTypes.OBJECT_TYPE;
  /**
   * These fields only alias TypeScriptStubElementTypes' instances, so a node tagged with either
   * name matches the other in identity checks and token sets.
   */
  IElementType INDEX_SIGNATURE = TypeScriptStubElementTypes.INDEX_SIGNATURE;
  IElementType PROPERTY_SIGNATURE = TypeScriptStubElementTypes.PROPERTY_SIGNATURE;
  IElementType SINGLE_TYPE = TypeScriptStubElementTypes.SINGLE_TYPE;
  IElementType ARRAY_TYPE = TypeScriptStubElementTypes.ARRAY_TYPE;
  IElementType STRING_LITERAL_TYPE = TypeScriptStubElementTypes.STRING_LITERAL_TYPE;
  IElementType TYPEOF_TYPE = TypeScriptStubElementTypes.TYPEOF_TYPE;

  /**
   * Unlike its neighbours, this is a new composite type rather than an alias of a TypeScript stub
   * type. It is listed in EXPRESSIONS.
   */
  IElementType TYPE_ASSERTION = new JSCompositeElementType("TYPE_ASSERTION") {
    @Override
    public JSElement construct(final ASTNode node) {
      return new TypeScriptTypeAssertionImpl(node);
    }
  };
    
  IElementType TYPE_PARAMETER_LIST = TypeScriptStubElementTypes.TYPE_PARAMETER_LIST;
  
  IElementType TYPE_PARAMETER = TypeScriptStubElementTypes.TYPE_PARAMETER;

  IElementType TYPE_ARGUMENT_LIST = TypeScriptStubElementTypes.TYPE_ARGUMENT_LIST;

  IElementType EXPORT_ASSIGNMENT = TypeScriptStubElementTypes.EXPORT_ASSIGNMENT;

  /**
   * FUNCTION_TYPE comes from JSStubElementTypes, the rest from the aliases above. INDEX_SIGNATURE
   * and PROPERTY_SIGNATURE are not in this set.
   */
  TokenSet TYPESCRIPT_TYPES = TokenSet.create(FUNCTION_TYPE, OBJECT_TYPE, SINGLE_TYPE, ARRAY_TYPE, STRING_LITERAL_TYPE, TYPEOF_TYPE);
  
  TokenSet DESTRUCTURING_CONTAINER = TokenSet.create(DESTRUCTURING_OBJECT, DESTRUCTURING_ARRAY);
  /**
   * A second name for the very same set instance, so both names hold exactly the object and the
   * array destructuring types.
   */
  TokenSet DESTRUCTURING_CONTAINERS = DESTRUCTURING_CONTAINER;
  
  /**
   * Covers declared variables and parameters of both plain JavaScript and TypeScript. PARAMETERS
   * below is the parameter half and BODY_VARIABLES the other half.
   */
  TokenSet VARIABLES = TokenSet.create(VARIABLE, LOCAL_VARIABLE, FORMAL_PARAMETER, TYPESCRIPT_PARAMETER);

  /** The variables declared in bodies, parameters left out. */
  TokenSet BODY_VARIABLES = TokenSet.create(VARIABLE, LOCAL_VARIABLE);
  
  /**
   * Pairs the plain and the TypeScript function declaration. SOURCE_ELEMENTS includes this set.
   */
  TokenSet FUNCTION_DECLARATIONS = TokenSet.create(FUNCTION_DECLARATION, TYPESCRIPT_FUNCTION);
  
  TokenSet PARAMETERS = TokenSet.create(FORMAL_PARAMETER, TYPESCRIPT_PARAMETER);

  /**
   * EXPRESSIONS includes this set, so a type added here is also counted as an expression.
   */
  TokenSet FUNCTION_EXPRESSIONS = TokenSet.create(FUNCTION_EXPRESSION, TYPESCRIPT_FUNCTION_EXPRESSION);

  // Expressions
  TokenSet EXPRESSIONS = TokenSet.orSet(
      TokenSet.create(
          THIS_EXPRESSION,
          REFERENCE_EXPRESSION,
          LITERAL_EXPRESSION,
          PARENTHESIZED_EXPRESSION,
          ARRAY_LITERAL_EXPRESSION,
          OBJECT_LITERAL_EXPRESSION,
          ASSIGNMENT_EXPRESSION,
          CONDITIONAL_EXPRESSION,
          BINARY_EXPRESSION,
          PREFIX_EXPRESSION,
          POSTFIX_EXPRESSION,
          COMMA_EXPRESSION,
          INDEXED_PROPERTY_ACCESS_EXPRESSION,
          CALL_EXPRESSION,
          DEFINITION_EXPRESSION,
          XML_LITERAL_EXPRESSION,
          SUPER_EXPRESSION,
          LET_EXPRESSION,
          ARRAY_COMPREHENSION,
          QUASI_LITERAL_EXPRESSION,
          DESTRUCTURING_OBJECT,
          DESTRUCTURING_ARRAY,
          GENERATOR_EXPRESSION,
          TYPE_ASSERTION,
          YIELD_EXPRESSION
      ),
      FUNCTION_EXPRESSIONS,
      NEW_EXPRESSIONS
  );

  /**
   * A class declared in an interface is implicitly public and static. Its static fields are
   * computed when the class is first used, and the enumerate calls see only the element types that
   * exist at that moment.
   */
  static class JSExtendedLanguagesTokenSetProvider {
    /**
     * Unites a fixed list of declarations and directives with every class element type found by
     * getClassTokenSet.
     */
    public static final TokenSet OUR_STUBBED_FILTER = TokenSet.orSet
      (TokenSet.create(CLASS, VAR_STATEMENT, FUNCTION_DECLARATION, ATTRIBUTE_LIST, INCLUDE_DIRECTIVE, ATTRIBUTE,
                       PACKAGE_STATEMENT), getClassTokenSet());

    /**
     * Unites STATEMENTS, FUNCTION_DECLARATIONS, a fixed list of class, namespace, directive and
     * TypeScript declaration types, and the enumerated class types. getClassTokenSet runs again
     * here, so it builds a separate set from the one inside OUR_STUBBED_FILTER, with the same
     * types if none were registered between the two calls.
     */
    public static TokenSet SOURCE_ELEMENTS = TokenSet.orSet(STATEMENTS,
                                                            FUNCTION_DECLARATIONS,
                                                            TokenSet.create(CLASS, NAMESPACE_DECLARATION,
                                                                            INCLUDE_DIRECTIVE, USE_NAMESPACE_DIRECTIVE,
                                                                            TYPESCRIPT_MODULE, TYPESCRIPT_ENUM, TYPESCRIPT_INTERFACE, TYPESCRIPT_CLASS),
                                                            getClassTokenSet()
    );

    /**
     * Holds CASE_CLAUSE from above plus any other JSCaseClauseElementType instance registered by
     * the time this runs.
     */
    public static TokenSet CASE_CLAUSES = getCaseClauseTokenSet();
    public static TokenSet PROPERTIES = getPropertyTokeSet();

    /**
     * IElementType.enumerate scans all registered element types and keeps those the predicate
     * accepts; here these are the JSPropertyElementType instances. If none is registered yet, the
     * set is empty.
     */
    private static TokenSet getPropertyTokeSet() {
      return TokenSet.create(IElementType.enumerate(new IElementType.Predicate() {
        public boolean matches(final IElementType elementType) {
          return elementType instanceof JSPropertyElementType;
        }
      }));
    }

    /**
     * Same scan as getPropertyTokeSet, keeping JSClassElementType instances. Both
     * OUR_STUBBED_FILTER and SOURCE_ELEMENTS call it during static initialization.
     */
    static TokenSet getClassTokenSet() {
      return TokenSet.create(IElementType.enumerate(new IElementType.Predicate() {
        public boolean matches(final IElementType elementType) {
          return elementType instanceof JSClassElementType;
        }
      }));
    }

    /**
     * Same scan, keeping JSCaseClauseElementType instances.
     */
    static TokenSet getCaseClauseTokenSet() {
      return TokenSet.create(IElementType.enumerate(new IElementType.Predicate() {
        public boolean matches(final IElementType elementType) {
          return elementType instanceof JSCaseClauseElementType;
        }
      }));
    }
  }


  /**
   * Because it implements ILightLazyParseableElementType, parseContents works on a
   * LighterLazyParseableNode and returns a flyweight tree instead of full AST nodes. The type is
   * bound to the JS_IN_HTML_DIALECT language.
   */
  class EmbeddedContentElementType extends ILazyParseableElementType implements ILightLazyParseableElementType {
    public EmbeddedContentElementType() {
      super("EMBEDDED_CONTENT", JavaScriptSupportLoader.JS_IN_HTML_DIALECT);
    }

    @Override
    public FlyweightCapableTreeStructure<LighterASTNode> parseContents(final LighterLazyParseableNode chameleon) {
      // The containing file is needed only to reach the project, which supplies both the builder
      // and the language level. The assert runs only when assertions are enabled.
      final PsiFile psiFile = chameleon.getContainingFile();
      assert psiFile != null : chameleon;
      final Project project = psiFile.getProject();
      // The builder lexes the chameleon's own text, so parsing covers just this embedded fragment.
      final PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(project, chameleon);
      // The dialect comes from the project's configured language level, not from the surrounding
      // file, so the same embedded text can parse differently under another project setting.
      // Passing this as the root type makes the parsed tree's root carry EMBEDDED_CONTENT.
      new JavaScriptParser<>(JSRootConfiguration.getInstance(project).getLanguageLevel().getDialect(), builder).parseJS(this);
      // getLightTree returns the builder's result as a FlyweightCapableTreeStructure of
      // LighterASTNode, the form parseContents must return.
      return builder.getLightTree();
    }
  }
}
