/*
 * Adds alias names and grouping token sets on top of the element types inherited from
 * TypeScriptStubElementTypes. Callers can then test a node's type with one set lookup instead of
 * comparing it against each constant.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.javascript.JSElementType;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.flow.FlowJSElementTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public interface TypeScriptElementTypes extends TypeScriptStubElementTypes {
  /**
   * An alias is the same instance it points to, so a node typed with TYPESCRIPT_IMPORT_STATEMENT
   * also matches IMPORT_STATEMENT.
   */
  JSElementType IMPORT_STATEMENT = TYPESCRIPT_IMPORT_STATEMENT;
  JSElementType TSX_TAG_TYPE_ARGUMENTS_LIST = TSX_TAG_TYPE_ARGUMENT_LIST;
  JSElementType TYPE_OPERATOR_TYPE = TYPE_OPERATOR;
  JSElementType NAMED_GENERIC_ARGUMENT_TYPE = NAMED_GENERIC_ARG;
  JSElementType PARENTHESIZED_TYPE = PARENTHESIZED;

  /**
   * Lists each TypeScript type-node kind. TYPESCRIPT_TYPES is built from this array, so a new type
   * kind must be added here to count as a type.
   */
  JSElementType[] TYPES_ARRAY = new JSElementType[]{
    FUNCTION_TYPE, OBJECT_TYPE, SINGLE_TYPE, ARRAY_TYPE, STRING_LITERAL_TYPE, NUMBER_LITERAL_TYPE, BOOLEAN_LITERAL_TYPE, TYPEOF_TYPE,
    TUPLE_TYPE, THIS_TYPE, TYPE_OPERATOR_TYPE, MAPPED_TYPE, INDEXED_ACCESS_TYPE, UNION_OR_INTERSECTION_TYPE, CONDITIONAL_TYPE,
    INFER_TYPE, TYPE_PREDICATE, NAMED_GENERIC_ARGUMENT_TYPE, CONST_TYPE, PARENTHESIZED_TYPE, AWAITED_TYPE
  };

  TokenSet CALLABLE_TYPE_MEMBERS = TokenSet.create(
    JSStubElementTypes.CALL_SIGNATURE,
    JSStubElementTypes.FUNCTION_SIGNATURE,
    FlowJSElementTypes.FUNCTION_SIGNATURE
  );

  /**
   * Joins index and property signatures with the three callable signature kinds, giving five
   * members.
   */
  TokenSet TYPE_MEMBERS = TokenSet.orSet(
    TokenSet.create(
      INDEX_SIGNATURE,
      PROPERTY_SIGNATURE
    ), CALLABLE_TYPE_MEMBERS);

  TokenSet TYPESCRIPT_IMPORTS = TokenSet.create(
    ES6StubElementTypes.IMPORT_DECLARATION,
    IMPORT_STATEMENT
  );

  TokenSet TYPESCRIPT_TYPES = TokenSet.create(
    TYPES_ARRAY
  );

  TokenSet TYPESCRIPT_FIELDS = TokenSet.create(
    TYPESCRIPT_FIELD,
    TYPESCRIPT_ENUM_FIELD
  );

  TokenSet CLASS_LIKE_TYPES = TokenSet.create(
    JSStubElementTypes.TYPESCRIPT_ENUM,
    JSStubElementTypes.TYPESCRIPT_CLASS_EXPRESSION,
    JSStubElementTypes.TYPESCRIPT_CLASS,
    JSStubElementTypes.TYPESCRIPT_TYPE_ALIAS,
    JSStubElementTypes.TYPESCRIPT_INTERFACE
  );
}
