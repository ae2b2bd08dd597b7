package com.intellij.lang.typescript;

import com.intellij.lang.javascript.JSElementType;

/**
 * Interface fields are implicitly public static final, so each element type is created once, when
 * the interface is initialized. Token sets and type checks compare these by identity. Each debug
 * name repeats its field name.
 */
public interface TypeScriptStubElementTypes {
  JSElementType TYPESCRIPT_VARIABLE = new JSElementType("TYPESCRIPT_VARIABLE");
  JSElementType TYPESCRIPT_FIELD = new JSElementType("TYPESCRIPT_FIELD");
  JSElementType TYPESCRIPT_ENUM_FIELD = new JSElementType("TYPESCRIPT_ENUM_FIELD");
  JSElementType TYPESCRIPT_PARAMETER = new com.intellij.lang.javascript.types.JSParameterElementType("TYPESCRIPT_PARAMETER");

  /**
   * TypeScriptElementTypes exposes some of these under other names, such as IMPORT_STATEMENT for
   * this one and PARENTHESIZED_TYPE for PARENTHESIZED. Renaming or replacing a constant here
   * changes those aliases too.
   */
  JSElementType TYPESCRIPT_IMPORT_STATEMENT = new JSElementType("TYPESCRIPT_IMPORT_STATEMENT");
  JSElementType OBJECT_TYPE = new JSElementType("OBJECT_TYPE");
  JSElementType TUPLE_TYPE = new JSElementType("TUPLE_TYPE");
  JSElementType THIS_TYPE = new JSElementType("THIS_TYPE");
  JSElementType UNION_OR_INTERSECTION_TYPE = new JSElementType("UNION_OR_INTERSECTION_TYPE");
  JSElementType CONDITIONAL_TYPE = new JSElementType("CONDITIONAL_TYPE");
  JSElementType INFER_TYPE = new JSElementType("INFER_TYPE");
  JSElementType CONST_TYPE = new JSElementType("CONST_TYPE");
  JSElementType PROPERTY_SIGNATURE = new JSElementType("PROPERTY_SIGNATURE");
  JSElementType TYPE_PARAMETER_LIST = new JSElementType("TYPE_PARAMETER_LIST");
  JSElementType TYPE_PARAMETER = new JSElementType("TYPE_PARAMETER");
  JSElementType SINGLE_TYPE = new JSElementType("SINGLE_TYPE");
  JSElementType TYPE_ARGUMENT_LIST = new JSElementType("TYPE_ARGUMENT_LIST");
  JSElementType TSX_TAG_TYPE_ARGUMENT_LIST = new JSElementType("TSX_TAG_TYPE_ARGUMENT_LIST");
  JSElementType IMPLICIT_MODULE = new JSElementType("IMPLICIT_MODULE");
  JSElementType EXPORT_ASSIGNMENT = new JSElementType("EXPORT_ASSIGNMENT");
  JSElementType INDEX_SIGNATURE = new JSElementType("INDEX_SIGNATURE");
  JSElementType TYPE_PREDICATE = new JSElementType("TYPE_PREDICATE");
  JSElementType ARRAY_TYPE = new JSElementType("ARRAY_TYPE");
  JSElementType STRING_LITERAL_TYPE = new JSElementType("STRING_LITERAL_TYPE");
  JSElementType NUMBER_LITERAL_TYPE = new JSElementType("NUMBER_LITERAL_TYPE");
  JSElementType BOOLEAN_LITERAL_TYPE = new JSElementType("BOOLEAN_LITERAL_TYPE");
  JSElementType TYPEOF_TYPE = new JSElementType("TYPEOF_TYPE");
  JSElementType FUNCTION_TYPE = new JSElementType("FUNCTION_TYPE");
  JSElementType TYPE_OPERATOR = new JSElementType("TYPE_OPERATOR");
  JSElementType AWAITED_TYPE = new JSElementType("AWAITED_TYPE");
  JSElementType NAMED_GENERIC_ARG = new JSElementType("NAMED_GENERIC_ARG");
  JSElementType INDEXED_ACCESS_TYPE = new JSElementType("INDEXED_ACCESS_TYPE");
  JSElementType MAPPED_TYPE = new JSElementType("MAPPED_TYPE");
  /**
   * The debug name is "PARENTHESIZED", not "PARENTHESIZED_TYPE", even though the alias carries the
   * longer name.
   */
  JSElementType PARENTHESIZED = new JSElementType("PARENTHESIZED");
  JSElementType MAPPED_TYPE_PARAMETER = new JSElementType("MAPPED_TYPE_PARAMETER");
  JSElementType EXTERNAL_MODULE_REFERENCE = new JSElementType("EXTERNAL_MODULE_REFERENCE");
  JSElementType ENTITY_NAME = new JSElementType("ENTITY_NAME");
  JSElementType TYPESCRIPT_PARAMETER_LIST = new JSElementType("TYPESCRIPT_PARAMETER_LIST");
  JSElementType TYPESCRIPT_GLOBAL_MODULE_EXPORT = new JSElementType("TYPESCRIPT_GLOBAL_MODULE_EXPORT");
  JSElementType TYPE_PARAMETER_DEFAULT = new JSElementType("TYPE_PARAMETER_DEFAULT");
  JSElementType TYPE_PARAMETER_CONSTRAINT = new JSElementType("TYPE_PARAMETER_CONSTRAINT");
  JSElementType TUPLE_MEMBER_ELEMENT = new JSElementType("TUPLE_MEMBER_ELEMENT");
  JSElementType ENUM_FIELD_STATEMENT = new JSElementType("ENUM_FIELD_STATEMENT");
  com.intellij.lang.javascript.types.TypeScriptTemplateLiteralTypeElementType TEMPLATE_LITERAL_TYPE =
    new com.intellij.lang.javascript.types.TypeScriptTemplateLiteralTypeElementType();
  com.intellij.lang.javascript.types.TypeScriptTemplateLiteralTypeSpanElementType TEMPLATE_LITERAL_TYPE_SPAN =
    new com.intellij.lang.javascript.types.TypeScriptTemplateLiteralTypeSpanElementType();
  /**
   * These JSDoc constants are not listed in TYPES_ARRAY, so they are not members of
   * TYPESCRIPT_TYPES.
   */
  JSElementType JSDOC_FUNCTION_TYPE_PARAMETER = new JSElementType("JSDOC_FUNCTION_TYPE_PARAMETER");
  JSElementType JSDOC_FUNCTION_TYPE = new JSElementType("JSDOC_FUNCTION_TYPE");
  JSElementType JSDOC_DECORATED_TYPE = new JSElementType("JSDOC_DECORATED_TYPE");
  JSElementType JSDOC_TUPLE_TYPE = new JSElementType("JSDOC_TUPLE_TYPE");
  JSElementType JSDOC_PROPERTY_SIGNATURE = new JSElementType("JSDOC_PROPERTY_SIGNATURE");
  JSElementType JSDOC_SINGLE_TYPE = new JSElementType("JSDOC_SINGLE_TYPE");
}
