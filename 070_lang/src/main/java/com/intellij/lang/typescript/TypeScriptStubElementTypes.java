/*
 * Declares the shared element-type constants for TypeScript syntax trees, plus a few for JSDoc
 * type syntax. Most are anonymous JSCompositeElementType subclasses whose construct method wraps a
 * parsed AST node in a matching TypeScript PSI implementation. The rest are plain JSElementType
 * instances that only mark a node kind. Interface fields are implicitly public, static and final,
 * so each constant is created once when the interface initializes and is then shared by everything
 * that refers to it, including TypeScriptElementTypes, which inherits every name here. Each string
 * argument equals its field name.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.JSElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptArrayTypeImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptExportAssignmentImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFieldImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionTypeImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptImportStatementImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptIndexSignatureImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptMappedTypeImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptMappedTypeParameterImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptObjectTypeImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptParameterImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptParameterListImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptPropertySignatureImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptSingleTypeImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptThisTypeImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTupleMemberImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeArgumentListImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeParameterImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeParameterListImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypePredicateImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeofTypeImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptUnionOrIntersectionTypeImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptVariableImpl;
import com.intellij.lang.typescript.psi.impl.TypeScriptEntityNameImpl;
import com.intellij.lang.typescript.psi.impl.TypeScriptExternalModuleReferenceImpl;

/**
 * A constant added here also becomes visible through TypeScriptElementTypes, because that
 * interface extends this one. A field of the same name declared there would hide the one here.
 */
public interface TypeScriptStubElementTypes {
  /**
   * This is the pattern for every composite type below. construct receives a node marked with this
   * type and returns its PSI element, here a TypeScriptVariableImpl. Pairing the wrong Impl class
   * would give every such node the wrong PSI API.
   */
  JSElementType TYPESCRIPT_VARIABLE = new JSCompositeElementType("TYPESCRIPT_VARIABLE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptVariableImpl(node); }
  };
  JSElementType TYPESCRIPT_FIELD = new JSCompositeElementType("TYPESCRIPT_FIELD") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptFieldImpl(node); }
  };
  /**
   * A plain marker with no construct override. TypeScriptElementTypes groups it with
   * TYPESCRIPT_FIELD in TYPESCRIPT_FIELDS.
   */
  JSElementType TYPESCRIPT_ENUM_FIELD = new JSElementType("TYPESCRIPT_ENUM_FIELD");
  /**
   * Extends JSParameterElementType instead of JSCompositeElementType, so it keeps whatever that
   * base adds for parameters, while construct still yields the TypeScript parameter PSI. The class
   * is written fully qualified rather than imported.
   */
  JSElementType TYPESCRIPT_PARAMETER = new com.intellij.lang.javascript.types.JSParameterElementType("TYPESCRIPT_PARAMETER") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptParameterImpl(node); }
  };

  /**
   * Exposed again as IMPORT_STATEMENT in TypeScriptElementTypes, where TYPESCRIPT_IMPORTS pairs it
   * with the ES6 import declaration.
   */
  JSElementType TYPESCRIPT_IMPORT_STATEMENT = new JSCompositeElementType("TYPESCRIPT_IMPORT_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptImportStatementImpl(node); }
  };
  JSElementType OBJECT_TYPE = new JSCompositeElementType("OBJECT_TYPE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptObjectTypeImpl(node); }
  };
  /**
   * Tuple types are plain markers, while their members, TUPLE_MEMBER_ELEMENT below, get their own
   * PSI class.
   */
  JSElementType TUPLE_TYPE = new JSElementType("TUPLE_TYPE");
  JSElementType THIS_TYPE = new JSCompositeElementType("THIS_TYPE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptThisTypeImpl(node); }
  };
  JSElementType UNION_OR_INTERSECTION_TYPE = new JSCompositeElementType("UNION_OR_INTERSECTION_TYPE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptUnionOrIntersectionTypeImpl(node); }
  };
  /**
   * The conditional, infer and const types are all listed in TYPES_ARRAY, so nodes of these kinds
   * fall inside TYPESCRIPT_TYPES.
   */
  JSElementType CONDITIONAL_TYPE = new JSElementType("CONDITIONAL_TYPE");
  JSElementType INFER_TYPE = new JSElementType("INFER_TYPE");
  JSElementType CONST_TYPE = new JSElementType("CONST_TYPE");
  /**
   * Together with INDEX_SIGNATURE, this forms the non-callable part of TYPE_MEMBERS in
   * TypeScriptElementTypes.
   */
  JSElementType PROPERTY_SIGNATURE = new JSCompositeElementType("PROPERTY_SIGNATURE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptPropertySignatureImpl(node); }
  };
  /**
   * The list and each type parameter in it get distinct PSI classes. TYPE_PARAMETER_DEFAULT and
   * TYPE_PARAMETER_CONSTRAINT below are plain markers with no PSI class of their own.
   */
  JSElementType TYPE_PARAMETER_LIST = new JSCompositeElementType("TYPE_PARAMETER_LIST") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptTypeParameterListImpl(node); }
  };
  JSElementType TYPE_PARAMETER = new JSCompositeElementType("TYPE_PARAMETER") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptTypeParameterImpl(node); }
  };
  JSElementType SINGLE_TYPE = new JSCompositeElementType("SINGLE_TYPE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptSingleTypeImpl(node); }
  };
  /**
   * Kept apart from TSX_TAG_TYPE_ARGUMENT_LIST, which is a plain marker with no construct
   * override.
   */
  JSElementType TYPE_ARGUMENT_LIST = new JSCompositeElementType("TYPE_ARGUMENT_LIST") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptTypeArgumentListImpl(node); }
  };
  /**
   * Aliased as TSX_TAG_TYPE_ARGUMENTS_LIST, with an added S, in TypeScriptElementTypes. Both names
   * refer to this one instance.
   */
  JSElementType TSX_TAG_TYPE_ARGUMENT_LIST = new JSElementType("TSX_TAG_TYPE_ARGUMENT_LIST");
  JSElementType IMPLICIT_MODULE = new JSElementType("IMPLICIT_MODULE");
  JSElementType EXPORT_ASSIGNMENT = new JSCompositeElementType("EXPORT_ASSIGNMENT") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptExportAssignmentImpl(node); }
  };
  JSElementType INDEX_SIGNATURE = new JSCompositeElementType("INDEX_SIGNATURE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptIndexSignatureImpl(node); }
  };
  JSElementType TYPE_PREDICATE = new JSCompositeElementType("TYPE_PREDICATE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptTypePredicateImpl(node); }
  };
  JSElementType ARRAY_TYPE = new JSCompositeElementType("ARRAY_TYPE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptArrayTypeImpl(node); }
  };
  /**
   * Of the three literal types, only this string one has its own PSI class. NUMBER_LITERAL_TYPE
   * and BOOLEAN_LITERAL_TYPE are plain markers, yet all three are listed in TYPES_ARRAY.
   */
  JSElementType STRING_LITERAL_TYPE = new JSCompositeElementType("STRING_LITERAL_TYPE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptStringLiteralTypeImpl(node); }
  };
  JSElementType NUMBER_LITERAL_TYPE = new JSElementType("NUMBER_LITERAL_TYPE");
  JSElementType BOOLEAN_LITERAL_TYPE = new JSElementType("BOOLEAN_LITERAL_TYPE");
  JSElementType TYPEOF_TYPE = new JSCompositeElementType("TYPEOF_TYPE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptTypeofTypeImpl(node); }
  };
  JSElementType FUNCTION_TYPE = new JSCompositeElementType("FUNCTION_TYPE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptFunctionTypeImpl(node); }
  };
  /**
   * TYPE_OPERATOR, NAMED_GENERIC_ARG and PARENTHESIZED reach TYPES_ARRAY through longer alias
   * names in TypeScriptElementTypes. A check against either name matches the same object.
   */
  JSElementType TYPE_OPERATOR = new JSElementType("TYPE_OPERATOR");
  JSElementType AWAITED_TYPE = new JSElementType("AWAITED_TYPE");
  JSElementType NAMED_GENERIC_ARG = new JSElementType("NAMED_GENERIC_ARG");
  JSElementType INDEXED_ACCESS_TYPE = new JSElementType("INDEXED_ACCESS_TYPE");
  /**
   * MAPPED_TYPE and MAPPED_TYPE_PARAMETER have separate PSI classes, but only MAPPED_TYPE is
   * listed in TYPES_ARRAY.
   */
  JSElementType MAPPED_TYPE = new JSCompositeElementType("MAPPED_TYPE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptMappedTypeImpl(node); }
  };
  JSElementType PARENTHESIZED = new JSElementType("PARENTHESIZED");
  JSElementType MAPPED_TYPE_PARAMETER = new JSCompositeElementType("MAPPED_TYPE_PARAMETER") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptMappedTypeParameterImpl(node); }
  };
  /**
   * These two take their PSI classes from the typescript.psi.impl package, while the other
   * composite types here use ecma6.impl.
   */
  JSElementType EXTERNAL_MODULE_REFERENCE = new JSCompositeElementType("EXTERNAL_MODULE_REFERENCE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptExternalModuleReferenceImpl(node); }
  };
  JSElementType ENTITY_NAME = new JSCompositeElementType("ENTITY_NAME") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptEntityNameImpl(node); }
  };
  JSElementType TYPESCRIPT_PARAMETER_LIST = new JSCompositeElementType("TYPESCRIPT_PARAMETER_LIST") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptParameterListImpl(node); }
  };
  JSElementType TYPESCRIPT_GLOBAL_MODULE_EXPORT = new JSElementType("TYPESCRIPT_GLOBAL_MODULE_EXPORT");
  JSElementType TYPE_PARAMETER_DEFAULT = new JSElementType("TYPE_PARAMETER_DEFAULT");
  JSElementType TYPE_PARAMETER_CONSTRAINT = new JSElementType("TYPE_PARAMETER_CONSTRAINT");
  JSElementType TUPLE_MEMBER_ELEMENT = new JSCompositeElementType("TUPLE_MEMBER_ELEMENT") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptTupleMemberImpl(node); }
  };
  JSElementType ENUM_FIELD_STATEMENT = new JSElementType("ENUM_FIELD_STATEMENT");
  /**
   * Template literal types use dedicated element-type classes with no string passed here, so their
   * debug names come from those classes. The fields are declared with those class types rather
   * than JSElementType.
   */
  com.intellij.lang.javascript.types.TypeScriptTemplateLiteralTypeElementType TEMPLATE_LITERAL_TYPE =
    new com.intellij.lang.javascript.types.TypeScriptTemplateLiteralTypeElementType();
  com.intellij.lang.javascript.types.TypeScriptTemplateLiteralTypeSpanElementType TEMPLATE_LITERAL_TYPE_SPAN =
    new com.intellij.lang.javascript.types.TypeScriptTemplateLiteralTypeSpanElementType();
  /**
   * The JSDoc type constructs are plain markers with no construct override, kept alongside the
   * TypeScript types. None of them is listed in TYPES_ARRAY.
   */
  JSElementType JSDOC_FUNCTION_TYPE_PARAMETER = new JSElementType("JSDOC_FUNCTION_TYPE_PARAMETER");
  JSElementType JSDOC_FUNCTION_TYPE = new JSElementType("JSDOC_FUNCTION_TYPE");
  JSElementType JSDOC_DECORATED_TYPE = new JSElementType("JSDOC_DECORATED_TYPE");
  JSElementType JSDOC_TUPLE_TYPE = new JSElementType("JSDOC_TUPLE_TYPE");
  JSElementType JSDOC_PROPERTY_SIGNATURE = new JSElementType("JSDOC_PROPERTY_SIGNATURE");
  JSElementType JSDOC_SINGLE_TYPE = new JSElementType("JSDOC_SINGLE_TYPE");
}
