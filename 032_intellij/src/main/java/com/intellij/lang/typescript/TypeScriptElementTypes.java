/*
 * Shared constants for the TypeScript parser and stub index: one element type per kind of stubbed
 * TypeScript node, the file element types, and two token sets grouping some of them. Interface
 * fields are implicitly public static final and are initialized in textual order, which is why the
 * array and the token sets come after the element types they reference. TYPES_ARRAY holds the
 * element types counted as type expressions, and TYPESCRIPT_TYPES is built from it. TYPE_MEMBERS
 * mixes two of these types with two from JSStubElementTypes.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptArrayType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptThisType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTupleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypePredicate;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeofType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.javascript.psi.stubs.JSVariableStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptArrayTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptEntityNameStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExportAssignmentStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptExternalModuleReferenceStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImplicitModuleStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImportStatementStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptIndexSignatureStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptObjectTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptPropertySignatureStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptSingleTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptStringLiteralTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptThisTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTupleTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeArgumentListStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterListStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypePredicateStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeofTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptUnionOrIntersectionTypeStub;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.lang.javascript.types.TypeScriptArrayTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptEntityNameElementType;
import com.intellij.lang.javascript.types.TypeScriptExportAssignmentElementType;
import com.intellij.lang.javascript.types.TypeScriptExternalModuleReferenceElementType;
import com.intellij.lang.javascript.types.TypeScriptFieldElementType;
import com.intellij.lang.javascript.types.TypeScriptFunctionTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptImplicitModuleElementType;
import com.intellij.lang.javascript.types.TypeScriptImportStatementElementType;
import com.intellij.lang.javascript.types.TypeScriptIndexSignatureElementType;
import com.intellij.lang.javascript.types.TypeScriptObjectTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptParameterElementType;
import com.intellij.lang.javascript.types.TypeScriptPropertySignatureElementType;
import com.intellij.lang.javascript.types.TypeScriptSingleTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptStringLiteralTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptThisTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptTupleTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeArgumentListElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeParameterElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeParameterListElementType;
import com.intellij.lang.javascript.types.TypeScriptTypePredicateElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeofTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptUnionOrIntersectionTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptVariableElementType;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.psi.tree.TokenSet;

public interface TypeScriptElementTypes
{
	/**
	 * File element types are created per language, so TypeScript and its JSX variant get separate
	 * root types.
	 */
	JSFileElementType TS_FILE = JSFileElementType.create(JavaScriptSupportLoader.TYPESCRIPT);
	JSFileElementType TSX_FILE = JSFileElementType.create(JavaScriptSupportLoader.TYPESCRIPT_JSX);

	/**
	 * The variable and field types share the same stub and PSI generics, but they are distinct
	 * instances, so their nodes are told apart by element type.
	 */
	JSStubElementType<JSVariableStub<JSVariable>, JSVariable> TYPESCRIPT_VARIABLE = new TypeScriptVariableElementType();
	JSStubElementType<JSVariableStub<JSVariable>, JSVariable> TYPESCRIPT_FIELD = new TypeScriptFieldElementType();
	/**
	 * Parameters use the plain JS parameter stub and PSI types under a TypeScript-specific element
	 * type.
	 */
	JSStubElementType<JSParameterStub, JSParameter> TYPESCRIPT_PARAMETER = new TypeScriptParameterElementType();

	/**
	 * Import statements belong to neither TYPES_ARRAY nor TYPE_MEMBERS.
	 */
	JSStubElementType<TypeScriptImportStatementStub, TypeScriptImportStatement> IMPORT_STATEMENT = new TypeScriptImportStatementElementType();
	/**
	 * Object types are listed in TYPES_ARRAY, so they are part of TYPESCRIPT_TYPES.
	 */
	JSStubElementType<TypeScriptObjectTypeStub, TypeScriptObjectType> OBJECT_TYPE = new TypeScriptObjectTypeElementType();
	/**
	 * Tuple and this types are also listed in TYPES_ARRAY.
	 */
	JSStubElementType<TypeScriptTupleTypeStub, TypeScriptTupleType> TUPLE_TYPE = new TypeScriptTupleTypeElementType();
	JSStubElementType<TypeScriptThisTypeStub, TypeScriptThisType> THIS_TYPE = new TypeScriptThisTypeElementType();
	/**
	 * A single element type covers both union and intersection nodes; it is listed in TYPES_ARRAY.
	 */
	JSStubElementType<TypeScriptUnionOrIntersectionTypeStub, TypeScriptUnionOrIntersectionType> UNION_OR_INTERSECTION_TYPE = new TypeScriptUnionOrIntersectionTypeElementType();

	/**
	 * Property signatures count as type members in TYPE_MEMBERS, not as types.
	 */
	JSStubElementType<TypeScriptPropertySignatureStub, TypeScriptPropertySignature> PROPERTY_SIGNATURE = new TypeScriptPropertySignatureElementType();
	/**
	 * Neither type parameter lists nor single type parameters appear in either token set.
	 */
	JSStubElementType<TypeScriptTypeParameterListStub, TypeScriptTypeParameterList> TYPE_PARAMETER_LIST = new TypeScriptTypeParameterListElementType();
	JSStubElementType<TypeScriptTypeParameterStub, TypeScriptTypeParameter> TYPE_PARAMETER = new TypeScriptTypeParameterElementType();
	/**
	 * Single types are listed in TYPES_ARRAY.
	 */
	JSStubElementType<TypeScriptSingleTypeStub, TypeScriptSingleType> SINGLE_TYPE = new TypeScriptSingleTypeElementType();
	/**
	 * Type argument lists are not in TYPES_ARRAY, so TYPESCRIPT_TYPES does not match them.
	 */
	JSStubElementType<TypeScriptTypeArgumentListStub, TypeScriptTypeArgumentList> TYPE_ARGUMENT_LIST = new TypeScriptTypeArgumentListElementType();
	/**
	 * Implicit modules and export assignments are in neither token set.
	 */
	JSStubElementType<TypeScriptImplicitModuleStub, TypeScriptImplicitModule> IMPLICIT_MODULE = new TypeScriptImplicitModuleElementType();
	JSStubElementType<TypeScriptExportAssignmentStub, TypeScriptExportAssignment> EXPORT_ASSIGNMENT = new TypeScriptExportAssignmentElementType();
	/**
	 * Index signatures belong to TYPE_MEMBERS only.
	 */
	JSStubElementType<TypeScriptIndexSignatureStub, TypeScriptIndexSignature> INDEX_SIGNATURE = new TypeScriptIndexSignatureElementType();
	/**
	 * Type predicates are listed in TYPES_ARRAY, so TYPESCRIPT_TYPES matches them.
	 */
	JSStubElementType<TypeScriptTypePredicateStub, TypeScriptTypePredicate> TYPE_PREDICATE = new TypeScriptTypePredicateElementType();
	/**
	 * Array, string literal, typeof and function types are all listed in TYPES_ARRAY.
	 */
	JSStubElementType<TypeScriptArrayTypeStub, TypeScriptArrayType> ARRAY_TYPE = new TypeScriptArrayTypeElementType();
	JSStubElementType<TypeScriptStringLiteralTypeStub, TypeScriptStringLiteralType> STRING_LITERAL_TYPE = new TypeScriptStringLiteralTypeElementType();
	JSStubElementType<TypeScriptTypeofTypeStub, TypeScriptTypeofType> TYPEOF_TYPE = new TypeScriptTypeofTypeElementType();
	JSStubElementType<TypeScriptFunctionTypeStub, TypeScriptFunctionType> FUNCTION_TYPE = new TypeScriptFunctionTypeElementType();
	/**
	 * External module references and entity names are in neither token set.
	 */
	JSStubElementType<TypeScriptExternalModuleReferenceStub, TypeScriptExternalModuleReference> EXTERNAL_MODULE_REFERENCE = new TypeScriptExternalModuleReferenceElementType();
	JSStubElementType<TypeScriptEntityNameStub, TypeScriptEntityName> ENTITY_NAME = new TypeScriptEntityNameElementType();

	/**
	 * This array must stay below the fields it names: an interface field initializer that reads a
	 * later field by its simple name does not compile. A new type-expression element type has to
	 * be added here to reach TYPESCRIPT_TYPES.
	 */
	JSStubElementType[] TYPES_ARRAY = {FUNCTION_TYPE, OBJECT_TYPE, SINGLE_TYPE, ARRAY_TYPE, STRING_LITERAL_TYPE, TYPEOF_TYPE, TUPLE_TYPE, THIS_TYPE, UNION_OR_INTERSECTION_TYPE, TYPE_PREDICATE};

	/**
	 * Combines the two TypeScript member element types with the call and function signature types
	 * from JSStubElementTypes.
	 */
	TokenSet TYPE_MEMBERS = TokenSet.create(INDEX_SIGNATURE, PROPERTY_SIGNATURE, JSStubElementTypes.CALL_SIGNATURE, JSStubElementTypes.FUNCTION_SIGNATURE);
	/**
	 * Built from TYPES_ARRAY, so it matches exactly the ten element types listed there.
	 */
	TokenSet TYPESCRIPT_TYPES = TokenSet.create(TYPES_ARRAY);
}
