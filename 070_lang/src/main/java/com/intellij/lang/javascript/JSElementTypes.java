/*
 * Declares the syntax-tree element types for JavaScript nodes that sit beside the stub types
 * inherited from JSStubElementTypes. It groups them, together with TypeScript, Flow and ES6 types,
 * into token sets that other code tests node types against. BLOCK_STATEMENT stands apart from the
 * plain JSElementType constants because it can rebuild a brace-delimited block on its own.
 * Interface constants initialize in textual order, so a TokenSet must be declared below any
 * constant of this interface that it lists.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXParser;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.lang.javascript.parsing.StatementParser;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.ITokenSequence;
import com.intellij.psi.builder.FleetPsiBuilder;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IReparseableElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public interface JSElementTypes extends JSStubElementTypes {
  IElementType XML_TEXT = new JSElementType("XML_TEXT");
  IElementType XML_ATTRIBUTE_VALUE = new JSElementType("XML_ATTRIBUTE_VALUE");

  IElementType DOT_SHARP = new JSElementType("DOT_SHARP");
  IElementType ARGUMENT_LIST = new JSElementType("ARGUMENT_LIST");
  IElementType E4X_FILTER_QUERY_ARGUMENT_LIST = new JSElementType("E4X_FILTER_QUERY_ARGUMENT_LIST");
  IElementType E4X_NAMESPACE_REFERENCE = new JSElementType("E4X_NAMESPACE_REFERENCE");
  IElementType SUPER_EXPRESSION = new JSElementType("SUPER_EXPRESSION");
  IElementType GENERIC_SIGNATURE = new JSElementType("GENERIC_SIGNATURE");
  IElementType CONDITIONAL_COMPILE_VARIABLE_REFERENCE = new JSElementType("CONDITIONAL_COMPILE_VARIABLE_REFERENCE");

  /**
   * Reparseable block type: isParsable decides whether a lexed token range may be rebuilt as this
   * node alone, and parse rebuilds it.
   */
  IElementType BLOCK_STATEMENT = new IReparseableElementType("BLOCK_STATEMENT") {
    @Override
    public boolean isParsable(@NotNull ITokenSequence lexed, int start, int lexemeCount) {
      // Accepts the lexemeCount tokens from start only when hasProperBraceBalance reports their
      // LBRACE and RBRACE tokens as balanced.
      return hasProperBraceBalance(lexed, start, lexemeCount, JSTokenTypes.LBRACE, JSTokenTypes.RBRACE);
    }

    @Override
    public void parse(@NotNull FleetPsiBuilder<?> builder) {
      // The marker opened here and closed with this type below wraps everything the statement
      // parser consumes into one BLOCK_STATEMENT node, so both calls are needed to give the parsed
      // children this parent.
      PsiBuilder.Marker m = builder.mark();
      // Always parses with a fresh JSX Harmony parser, whatever the dialect of the file. It treats
      // the block body as a function body through parseBlockBodyDeeply.
      new JSXParser(JavaScriptSupportLoader.JSX_HARMONY, builder).getStatementParser().parseBlockBodyDeeply(StatementParser.BlockType.FUNCTION_BODY);
      m.done(this);
    }
  };


  IElementType LABELED_STATEMENT = new JSElementType("LABELED_STATEMENT");
  IElementType EXPRESSION_STATEMENT = new JSElementType("EXPRESSION_STATEMENT");
  IElementType DEBUGGER_STATEMENT = new JSElementType("DEBUGGER_STATEMENT");
  IElementType LET_STATEMENT = new JSElementType("LET_STATEMENT");


  IElementType EMPTY_STATEMENT = new JSElementType("EMPTY_STATEMENT");

  IElementType IF_STATEMENT = new JSElementType("IF_STATEMENT");
  IElementType CONTINUE_STATEMENT = new JSElementType("CONTINUE_STATEMENT");
  IElementType BREAK_STATEMENT = new JSElementType("BREAK_STATEMENT");
  IElementType WITH_STATEMENT = new JSElementType("WITH_STATEMENT");
  IElementType THROW_STATEMENT = new JSElementType("THROW_STATEMENT");
  IElementType TRY_STATEMENT = new JSElementType("TRY_STATEMENT");
  IElementType CATCH_BLOCK = new JSElementType("CATCH_BLOCK");
  IElementType CASE_CLAUSE = new JSElementType("CASE_CLAUSE");
  IElementType SWITCH_STATEMENT = new JSElementType("SWITCH_STATEMENT");

  IElementType FOR_STATEMENT = new JSElementType("FOR_STATEMENT");
  IElementType FOR_IN_STATEMENT = new JSElementType("FOR_IN_STATEMENT");
  IElementType WHILE_STATEMENT = new JSElementType("WHILE_STATEMENT");
  /**
   * The field name has no underscore between DO and WHILE, but the debug name has one.
   */
  IElementType DOWHILE_STATEMENT = new JSElementType("DO_WHILE_STATEMENT");

  //expressions
  IElementType THIS_EXPRESSION = new JSElementType("THIS_EXPRESSION");

  IElementType SHARP_THIS_SHORTHAND_EXPRESSION = new JSElementType("SHARP_THIS_SHORTHAND_EXPRESSION");

  IElementType REFERENCE_EXPRESSION = new JSElementType("REFERENCE_EXPRESSION");
  IElementType SHARP_THIS_ACCESS_EXPRESSION = new JSElementType("SHARP_THIS_ACCESS_EXPRESSION");

  // E4X
  IElementType XML_LITERAL_EXPRESSION = new JSElementType("XML_LITERAL_EXPRESSION");

  IElementType JSX_XML_LITERAL_EXPRESSION = new JSElementType("JSX_XML_LITERAL_EXPRESSION");

  /**
   * Covers both the E4X and the JSX literal forms, so one membership test matches either.
   */
  TokenSet XML_LITERALS = TokenSet.create(XML_LITERAL_EXPRESSION, JSX_XML_LITERAL_EXPRESSION);

  IElementType PARENTHESIZED_EXPRESSION = new JSElementType("PARENTHESIZED_EXPRESSION");

  /**
   * Re-declares the inherited stub type under the same name, so
   * JSElementTypes.ARRAY_LITERAL_EXPRESSION and JSStubElementTypes.ARRAY_LITERAL_EXPRESSION are
   * the same object.
   */
  IElementType ARRAY_LITERAL_EXPRESSION = JSStubElementTypes.ARRAY_LITERAL_EXPRESSION;

  IElementType YIELD_EXPRESSION = new JSElementType("YIELD_EXPRESSION");

  IElementType CONDITIONAL_EXPRESSION = new JSElementType("CONDITIONAL_EXPRESSION");
  IElementType ARRAY_COMPREHENSION = new JSElementType("ARRAY_COMPREHENSION");

  IElementType BINARY_EXPRESSION = new JSElementType("BINARY_EXPRESSION");
  IElementType PREFIX_EXPRESSION = new JSElementType("PREFIX_EXPRESSION");
  IElementType THROW_EXPRESSION = new JSElementType("THROW_EXPRESSION");

  IElementType POSTFIX_EXPRESSION = new JSElementType("POSTFIX_EXPRESSION");
  IElementType COMMA_EXPRESSION = new JSElementType("COMMA_EXPRESSION");

  /**
   * NEW_EXPRESSION and TYPESCRIPT_NEW_EXPRESSION are inherited stub types; EXPRESSIONS reuses this
   * set.
   */
  TokenSet NEW_EXPRESSIONS = TokenSet.create(NEW_EXPRESSION, TYPESCRIPT_NEW_EXPRESSION);

  IElementType INDEXED_PROPERTY_ACCESS_EXPRESSION = new JSElementType("INDEXED_PROPERTY_ACCESS_EXPRESSION");
  IElementType LET_EXPRESSION = new JSElementType("LET_EXPRESSION");
  IElementType GENERATOR_EXPRESSION = new JSElementType("GENERATOR_EXPRESSION");
  IElementType TYPE_ASSERTION = new JSElementType("TYPE_ASSERTION");
  /**
   * The debug name carries a TYPESCRIPT_ prefix that the field name lacks; the same holds for
   * NOT_NULL_EXPRESSION.
   */
  IElementType TYPE_AS_EXPRESSION = new JSElementType("TYPESCRIPT_AS_EXPRESSION");
  IElementType PIPE_EXPRESSION = new JSElementType("PIPE_EXPRESSION");

  IElementType NOT_NULL_EXPRESSION = new JSElementType("TYPESCRIPT_NOT_NULL_EXPRESSION");

  IElementType OUTER_LANGUAGE_ELEMENT_EXPRESSION = new JSElementType("OUTER_LANGUAGE_ELEMENT_EXPRESSION");


  /**
   * Combines the TypeScript type nodes with Flow's maybe and function types.
   */
  TokenSet TYPESCRIPT_OR_ES6_TYPES = TokenSet.orSet(
    TypeScriptElementTypes.TYPESCRIPT_TYPES,
    TokenSet.create(
      FlowJSElementTypes.MAYBE_TYPE,
      FlowJSElementTypes.FUNCTION_TYPE
    )
  );

  TokenSet DESTRUCTURING_CONTAINERS = TokenSet.create(DESTRUCTURING_OBJECT, DESTRUCTURING_ARRAY);
  /**
   * Holds plain and TypeScript variables plus the same three field types listed again in
   * ES6_CLASS_FIELDS.
   */
  TokenSet BODY_VARIABLES = TokenSet.create(
    VARIABLE,
    TypeScriptElementTypes.TYPESCRIPT_VARIABLE,
    ES6ElementTypes.FIELD,
    TypeScriptElementTypes.TYPESCRIPT_FIELD,
    TypeScriptElementTypes.TYPESCRIPT_ENUM_FIELD
  );
  TokenSet ES6_CLASS_FIELDS = TokenSet.create(ES6ElementTypes.FIELD, TypeScriptElementTypes.TYPESCRIPT_FIELD, TypeScriptElementTypes.TYPESCRIPT_ENUM_FIELD);

  TokenSet CLASS_EXPRESSIONS = TokenSet.create(ES6StubElementTypes.CLASS_EXPRESSION, TYPESCRIPT_CLASS_EXPRESSION, FlowJSElementTypes.FLOW_JS_CLASS_EXPRESSION);

  /**
   * Holds decorator declarations alongside the function declarations of plain JS, TypeScript and
   * Flow.
   */
  TokenSet FUNCTION_DECLARATIONS = TokenSet.create(FUNCTION_DECLARATION, TYPESCRIPT_FUNCTION,
                                                   FlowJSElementTypes.FLOW_JS_FUNCTION, ES6StubElementTypes.ES6_DECORATOR_DECLARATION);
  TokenSet FUNCTION_EXPRESSIONS = TokenSet.create(FUNCTION_EXPRESSION, TYPESCRIPT_FUNCTION_EXPRESSION, FlowJSElementTypes.FLOW_JS_FUNCTION_EXPRESSION);

  TokenSet FUNCTION_PROPERTIES = TokenSet.create(FUNCTION_PROPERTY, TYPESCRIPT_FUNCTION_PROPERTY);
  /**
   * A new function node type is counted here only once it joins one of the three sets in this
   * union.
   */
  TokenSet FUNCTIONS = TokenSet.orSet(FUNCTION_DECLARATIONS, FUNCTION_EXPRESSIONS, FUNCTION_PROPERTIES);

  /**
   * Lists every node type treated as an expression: the explicit list here plus
   * FUNCTION_EXPRESSIONS, NEW_EXPRESSIONS and XML_LITERALS. A new expression type left out of all
   * of these fails every EXPRESSIONS membership test.
   */
  TokenSet EXPRESSIONS = TokenSet.orSet(
    TokenSet.create(
      THIS_EXPRESSION,
      SHARP_THIS_SHORTHAND_EXPRESSION,
      SHARP_THIS_ACCESS_EXPRESSION,
      REFERENCE_EXPRESSION,
      LITERAL_EXPRESSION,
      PARENTHESIZED_EXPRESSION,
      ARRAY_LITERAL_EXPRESSION,
      OBJECT_LITERAL_EXPRESSION,
      ASSIGNMENT_EXPRESSION,
      CONDITIONAL_EXPRESSION,
      BINARY_EXPRESSION,
      PREFIX_EXPRESSION,
      THROW_EXPRESSION,
      POSTFIX_EXPRESSION,
      COMMA_EXPRESSION,
      INDEXED_PROPERTY_ACCESS_EXPRESSION,
      PIPE_EXPRESSION,
      CALL_EXPRESSION,
      DEFINITION_EXPRESSION,
      SUPER_EXPRESSION,
      LET_EXPRESSION,
      ARRAY_COMPREHENSION,
      STRING_TEMPLATE_EXPRESSION,
      GENERATOR_EXPRESSION,
      TYPE_ASSERTION,
      YIELD_EXPRESSION,
      ES6ElementTypes.CLASS_EXPRESSION,
      ES6ElementTypes.META_PROPERTY,
      ES6ElementTypes.DO_EXPRESSION,
      TYPE_AS_EXPRESSION,
      NOT_NULL_EXPRESSION,
      TYPESCRIPT_CLASS_EXPRESSION,
      FlowJSElementTypes.TYPE_CAST,
      FlowJSElementTypes.FLOW_JS_CLASS_EXPRESSION,
      ES6ElementTypes.BIND_EXPRESSION,
      SPREAD_EXPRESSION,
      ES6ElementTypes.IMPORT_CALL,
      ES6ElementTypes.TAGGED_TEMPLATE_EXPRESSION,
      EMPTY_EXPRESSION,
      OUTER_LANGUAGE_ELEMENT_EXPRESSION
    ),
    FUNCTION_EXPRESSIONS, NEW_EXPRESSIONS, XML_LITERALS);

  TokenSet PARAMETER_LISTS = TokenSet.create(PARAMETER_LIST, TypeScriptElementTypes.TYPESCRIPT_PARAMETER_LIST);
  TokenSet EXTENDS_LISTS = TokenSet.create(JSStubElementTypes.DEFAULT_EXTENDS_LIST, JSStubElementTypes.ES6_EXTENDS_LIST);
  /**
   * Equal to EXTENDS_LISTS with IMPLEMENTS_LIST added.
   */
  TokenSet EXTENDS_IMPLEMENTS_LISTS = TokenSet.create(JSStubElementTypes.DEFAULT_EXTENDS_LIST,
                                                      JSStubElementTypes.ES6_EXTENDS_LIST,
                                                      JSElementTypes.IMPLEMENTS_LIST);

  TokenSet VAR_STATEMENTS = TokenSet.create(VAR_STATEMENT, ES6ElementTypes.FIELD_STATEMENT);
}
