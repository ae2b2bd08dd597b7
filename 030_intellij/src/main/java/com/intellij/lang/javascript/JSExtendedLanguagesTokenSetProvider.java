/*
 * Builds shared TokenSet constants that group JavaScript-family element types (plain JS,
 * ActionScript, ECMAScript 6, TypeScript, Nashorn) by syntactic role, so callers can test a node's
 * type by membership. A static block first initializes each registered stub element type holder
 * and then fills the blank final sets. Most sets come from helpers that scan the created element
 * types with IElementType.enumerate and keep those of a given class, so they see only types that
 * already exist. Several sets are built from earlier ones, so assignment order in the static block
 * matters: STATEMENTS reads BLOCK_STATEMENTS and VARIABLES reads PARAMETERS.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.actionscript.ActionScriptElementTypes;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.types.ES6FunctionPropertyElementType;
import com.intellij.lang.javascript.nashorn.NashornJSElementTypes;
import com.intellij.lang.javascript.types.JSCaseClauseElementType;
import com.intellij.lang.javascript.types.JSClassElementTypeBase;
import com.intellij.lang.javascript.types.JSCompositeBlockStatementElementType;
import com.intellij.lang.javascript.types.JSParameterElementType;
import com.intellij.lang.javascript.types.JSPropertyElementType;
import com.intellij.lang.javascript.types.JSVariableElementType;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.psi.stubs.StubElementTypeHolderEP;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;

public class JSExtendedLanguagesTokenSetProvider {
  /**
   * Holds only static constants and helpers, so it is not instantiated from outside.
   */
  private JSExtendedLanguagesTokenSetProvider() {}

  private static final Logger LOG = Logger.getInstance(JSExtendedLanguagesTokenSetProvider.class.getName());

  /**
   * Classes, ActionScript function declarations, attribute lists and attributes, include
   * directives, package statements, every class-like type and the var statements.
   */
  public static final TokenSet OUR_STUBBED_FILTER;
  public static final TokenSet BLOCK_STATEMENTS;
  public static final TokenSet STATEMENTS;
  public static final TokenSet CLASSES;
  /**
   * Anything that may stand directly in a source body: statements, function declarations, classes,
   * and the namespace, module, import/export and type-alias declarations listed in the static
   * block.
   */
  public static final TokenSet SOURCE_ELEMENTS;
  /**
   * Nodes that open a new scope: function declarations and expressions, classes, TypeScript
   * modules and catch blocks.
   */
  public static final TokenSet SCOPE_ELEMENTS;

  // +equal sign
  public static final TokenSet ASSIGNMENT_OPERATIONS;
  /**
   * Mixes the comma and plain EQ tokens with every equal-sign element type.
   */
  public static final TokenSet BINARY_OPERATIONS_WITH_DEFS;
  public static final TokenSet OPERATIONS;

  public static final TokenSet CASE_CLAUSES;

  public static final TokenSet PROPERTIES;
  public static final TokenSet PARAMETERS;
  public static final TokenSet VARIABLES;

  public static final TokenSet EQUAL_SIGNS;
  public static final TokenSet ARGUMENT_LISTS;

  public static final TokenSet EMBEDDED_CONTENTS;

  /** The TypeScript module declarations (namespaces and the file's implicit module) whose children hold imports. */
  public static final TokenSet MODULES = TokenSet.create(JSStubElementTypes.TYPESCRIPT_MODULE, TypeScriptStubElementTypes.IMPLICIT_MODULE);

  /** The embedded contents of the module dialects (ECMAScript 6, JSX, TypeScript), whose declarations are a module's. */
  public static final TokenSet MODULE_EMBEDDED_CONTENTS =
    TokenSet.create(JSStubElementTypes.ES6_EMBEDDED_CONTENT, JSStubElementTypes.JSX_EMBEDDED_CONTENT, JSStubElementTypes.TS_EMBEDDED_CONTENT);

  /**
   * Same set object as JSElementTypes.EXPRESSIONS, offered here beside the other groups.
   */
  public static final TokenSet EXPRESSIONS = JSElementTypes.EXPRESSIONS;

  /** The destructuring elements a var statement declares names through. */
  public static final TokenSet DESTRUCTURING_ELEMENTS = TokenSet.create(JSStubElementTypes.DESTRUCTURING_ELEMENT);

  // variable type description and initializer
  public static final TokenSet INITIALIZER_OWNERS;

  /** The tokens the word scanner skips: white space, operators and punctuation, which hold no words. */
  public static final TokenSet SKIP_WORDS_SCAN_SET = TokenSet.orSet(JSTokenTypes.PARSER_WHITE_SPACE_TOKENS, JSTokenTypes.OPERATIONS, TokenSet.create(
    JSTokenTypes.LPAR, JSTokenTypes.RPAR, JSTokenTypes.LBRACE, JSTokenTypes.RBRACE, JSTokenTypes.LBRACKET, JSTokenTypes.RBRACKET,
    JSTokenTypes.SEMICOLON, JSTokenTypes.DOT));

  static {
    // Holders are initialized first so the element types they declare exist before
    // IElementType.enumerate scans for them below; otherwise the enumerated sets could miss types.
    if (Extensions.getRootArea().hasExtensionPoint(StubElementTypeHolderEP.EP_NAME.getName())) {
      for (StubElementTypeHolderEP extension : StubElementTypeHolderEP.EP_NAME.getExtensions()) {
        extension.initialize();
      }
    }
    else if (!ApplicationManager.getApplication().isUnitTestMode()) {
      LOG.error("Class " + JSExtendedLanguagesTokenSetProvider.class.getName() + " initialized before the extension point required for working", new Exception());
    }

    // Calls getClassTokenSet directly because CLASSES is not assigned yet at this point.
    OUR_STUBBED_FILTER = TokenSet.orSet(TokenSet.create(JSStubElementTypes.CLASS, ActionScriptElementTypes.FUNCTION_DECLARATION, JSStubElementTypes.ATTRIBUTE_LIST,
                                                        JSStubElementTypes.INCLUDE_DIRECTIVE, JSStubElementTypes.ATTRIBUTE, JSStubElementTypes.PACKAGE_STATEMENT),
                                         getClassTokenSet(), JSElementTypes.VAR_STATEMENTS);

    // Must be assigned before STATEMENTS, because getStatementsTokenSet reads this field and would
    // see null otherwise.
    BLOCK_STATEMENTS = getBlockStatementsTokenSet();
    STATEMENTS = getStatementsTokenSet();
    CLASSES = getClassTokenSet();
    SOURCE_ELEMENTS = TokenSet.orSet(STATEMENTS, JSElementTypes.FUNCTION_DECLARATIONS, CLASSES, TokenSet.create(
      JSStubElementTypes.NAMESPACE_DECLARATION,
      JSStubElementTypes.INCLUDE_DIRECTIVE,
      JSStubElementTypes.USE_NAMESPACE_DIRECTIVE,

      JSStubElementTypes.TYPESCRIPT_MODULE,
      TypeScriptElementTypes.IMPLICIT_MODULE,

      ES6ElementTypes.EXPORT_DECLARATION,
      ES6ElementTypes.IMPORT_DECLARATION,
      ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT, 
      
      TypeScriptElementTypes.EXPORT_ASSIGNMENT,
      JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS
    ));
    // Each part is a union, so a type present in two parts, such as a class that is also a scope,
    // appears once.
    SCOPE_ELEMENTS = TokenSet.orSet(JSElementTypes.FUNCTION_DECLARATIONS, JSElementTypes.FUNCTION_EXPRESSIONS, CLASSES, TokenSet.create(JSStubElementTypes.TYPESCRIPT_MODULE, TypeScriptElementTypes.IMPLICIT_MODULE, JSElementTypes.CATCH_BLOCK));
    // For example a '+=' token and any JSEqualElementType node both count as assignment
    // operations.
    ASSIGNMENT_OPERATIONS = TokenSet.orSet(JSTokenTypes.ASSIGNMENT_OPERATIONS, getEqualSignTokenSet());
    BINARY_OPERATIONS_WITH_DEFS = TokenSet.orSet(TokenSet.create(JSTokenTypes.COMMA, JSTokenTypes.EQ), getEqualSignTokenSet());
    OPERATIONS = TokenSet.orSet(JSTokenTypes.OPERATIONS, getEqualSignTokenSet());

    CASE_CLAUSES = getCaseClauseTokenSet();

    // PARAMETERS must be set before VARIABLES, which folds this field in through
    // getVariablesTokenSet.
    PROPERTIES = getPropertyTokenSet();
    PARAMETERS = getParametersTokenSet();
    VARIABLES = getVariablesTokenSet();
    EQUAL_SIGNS = getEqualSignTokenSet();
    ARGUMENT_LISTS = getArgumentListTokenSet();

    // Unlike MODULE_EMBEDDED_CONTENTS, this also includes plain EMBEDDED_CONTENT and uses the
    // JSElementTypes constants.
    EMBEDDED_CONTENTS = TokenSet.create(JSElementTypes.EMBEDDED_CONTENT, JSElementTypes.ES6_EMBEDDED_CONTENT, JSElementTypes.JSX_EMBEDDED_CONTENT, JSElementTypes.TS_EMBEDDED_CONTENT);
    // Variables (and through VARIABLES also parameters) plus destructuring elements and
    // parameters; DESTRUCTURING_PARAMETER is already in PARAMETERS, and the union keeps it once.
    INITIALIZER_OWNERS = TokenSet.orSet(VARIABLES, TokenSet.create(JSStubElementTypes.DESTRUCTURING_ELEMENT, JSStubElementTypes.DESTRUCTURING_PARAMETER));
  }

  /**
   * Matches by class, so every property element type instance and every ES6 function property type
   * is included without listing constants.
   */
  private static TokenSet getPropertyTokenSet() {
    return TokenSet.create(IElementType.enumerate(new IElementType.Predicate() {
      public boolean matches(@NotNull final IElementType o) {
        return o instanceof JSPropertyElementType || o instanceof ES6FunctionPropertyElementType;
      }
    }));
  }

  /**
   * Class element types match by subclass, while the TypeScript interface and enum are compared by
   * identity.
   */
  static TokenSet getClassTokenSet() {
    return TokenSet.create(IElementType.enumerate(new IElementType.Predicate() {
      public boolean matches(@NotNull final IElementType o) {
        return o instanceof JSClassElementTypeBase || o == JSStubElementTypes.TYPESCRIPT_INTERFACE || o == JSStubElementTypes.TYPESCRIPT_ENUM;
      }
    }));
  }

  /**
   * Collects every case clause element type that exists when this runs.
   */
  static TokenSet getCaseClauseTokenSet() {
    return TokenSet.create(IElementType.enumerate(new IElementType.Predicate() {
      public boolean matches(@NotNull final IElementType o) {
        return o instanceof JSCaseClauseElementType;
      }
    }));
  }


  /**
   * The enumerated parameter types joined with the destructuring parameter, which is listed
   * explicitly.
   */
  static TokenSet getParametersTokenSet() {
    return TokenSet.orSet(
               TokenSet.create(IElementType.enumerate(new IElementType.Predicate() {
                 public boolean matches(@NotNull final IElementType o) {
                   return o instanceof JSParameterElementType;
                 }
               })),
               TokenSet.create(JSStubElementTypes.DESTRUCTURING_PARAMETER)
    );
  }

  static TokenSet getVariablesTokenSet() {
    final TokenSet extendedVariables = TokenSet.create(IElementType.enumerate(new IElementType.Predicate() {
      public boolean matches(@NotNull final IElementType o) {
        return o instanceof JSVariableElementType;
      }
    }));
    // Reads the PARAMETERS field rather than calling getParametersTokenSet, so it depends on
    // PARAMETERS being assigned earlier in the static block.
    return TokenSet.orSet(extendedVariables, JSElementTypes.BODY_VARIABLES, PARAMETERS);
  }

  /**
   * Called four times in the static block; each call scans the registry again and returns a new
   * set.
   */
  static TokenSet getEqualSignTokenSet() {
    return TokenSet.create(
      IElementType.enumerate(new IElementType.Predicate() {
        public boolean matches(@NotNull final IElementType o) {
          return o instanceof JSEqualElementType;
        }
      })
    );
  }

  /**
   * A fixed list of three argument list types, one each from core JavaScript, E4X filter queries
   * and Nashorn; nothing is enumerated.
   */
  static TokenSet getArgumentListTokenSet() {
    return TokenSet.create(JSElementTypes.ARGUMENT_LIST,
                           JSElementTypes.E4X_FILTER_QUERY_ARGUMENT_LIST,
                           NashornJSElementTypes.ARGUMENT_LIST);
  }

  static TokenSet getBlockStatementsTokenSet() {
    // Enumerated composite block statement types; the plain BLOCK_STATEMENT is added separately
    // below.
    final TokenSet enumerated = TokenSet.create(IElementType.enumerate(new IElementType.Predicate() {
      public boolean matches(@NotNull final IElementType o) {
        return o instanceof JSCompositeBlockStatementElementType;
      }
    }));

    return TokenSet.orSet(enumerated, TokenSet.create(JSElementTypes.BLOCK_STATEMENT));
  }

  private static TokenSet getStatementsTokenSet() {
    // Reads the static field, which the static block assigns before calling this method.
    final TokenSet customStatementTypes = BLOCK_STATEMENTS;

    final TokenSet otherStatementTypes = TokenSet.create(
      JSElementTypes.LABELED_STATEMENT,
      JSElementTypes.EMPTY_STATEMENT,
      JSElementTypes.IF_STATEMENT,
      JSElementTypes.CONTINUE_STATEMENT,
      JSElementTypes.BREAK_STATEMENT,
      JSElementTypes.WITH_STATEMENT,
      JSStubElementTypes.RETURN_STATEMENT,
      JSElementTypes.THROW_STATEMENT,
      JSElementTypes.TRY_STATEMENT,
      JSElementTypes.SWITCH_STATEMENT,
      JSElementTypes.FOR_IN_STATEMENT,
      JSElementTypes.FOR_STATEMENT,
      JSElementTypes.WHILE_STATEMENT,
      JSElementTypes.DOWHILE_STATEMENT,
      JSElementTypes.EXPRESSION_STATEMENT,
      JSElementTypes.LET_STATEMENT,
      JSStubElementTypes.IMPORT_STATEMENT,
      JSStubElementTypes.PACKAGE_STATEMENT,
      JSStubElementTypes.USE_NAMESPACE_DIRECTIVE,
      TypeScriptElementTypes.IMPORT_STATEMENT
    );

    // Block statements, the listed single statements and every var statement form one union.
    return TokenSet.orSet(customStatementTypes, otherStatementTypes, JSElementTypes.VAR_STATEMENTS);
  }
}
