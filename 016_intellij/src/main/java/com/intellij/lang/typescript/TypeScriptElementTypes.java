/*
 * Declares shared element-type constants for the TypeScript parser and PSI layer: root file types
 * for TypeScript and TSX, two composite types that build their PSI wrappers directly, and stub
 * element types for declarations and type expressions. Because interface fields are implicitly
 * public static final, each element type is created once when the interface is first initialized,
 * and every caller compares against those single instances. TYPES_ARRAY gathers the
 * type-expression kinds, and TYPESCRIPT_TYPES wraps them in a TokenSet so callers can test whether
 * a node is a type expression with one membership check.
 */
package com.intellij.lang.typescript;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSElement;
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
import com.intellij.lang.javascript.psi.stubs.TypeScriptExportAssignmentStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImplicitModuleStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptImportStatementStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptIndexSignatureStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptObjectTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptPropertySignatureStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptSingleTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptStringLiteralTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTupleTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeArgumentListStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterListStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeParameterStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypePredicateStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptTypeofTypeStub;
import com.intellij.lang.javascript.psi.stubs.TypeScriptUnionOrIntersectionTypeStub;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.lang.javascript.types.TypeScriptArrayTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptExportAssignmentElementType;
import com.intellij.lang.javascript.types.TypeScriptFunctionTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptImplicitModuleElementType;
import com.intellij.lang.javascript.types.TypeScriptImportStatementElementType;
import com.intellij.lang.javascript.types.TypeScriptIndexSignatureElementType;
import com.intellij.lang.javascript.types.TypeScriptObjectTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptParameterElementType;
import com.intellij.lang.javascript.types.TypeScriptPropertySignatureElementType;
import com.intellij.lang.javascript.types.TypeScriptSingleTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptStringLiteralTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptTupleTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeArgumentListElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeParameterElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeParameterListElementType;
import com.intellij.lang.javascript.types.TypeScriptTypePredicateElementType;
import com.intellij.lang.javascript.types.TypeScriptTypeofTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptUnionOrIntersectionTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptVariableElementType;
import com.intellij.lang.typescript.psi.impl.TypeScriptEntityNameImpl;
import com.intellij.lang.typescript.psi.impl.TypeScriptExternalModuleReferenceImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public interface TypeScriptElementTypes {
  /**
   * Each file kind gets its own root element type, created from its language constant: TS_FILE
   * from TYPESCRIPT and TSX_FILE from TYPESCRIPT_JSX, so .ts and .tsx trees can be told apart at
   * the root.
   */
  JSFileElementType TS_FILE = JSFileElementType.create(JavaScriptSupportLoader.TYPESCRIPT);
  JSFileElementType TSX_FILE = JSFileElementType.create(JavaScriptSupportLoader.TYPESCRIPT_JSX);


  /**
   * This is declared as a plain IElementType built from an anonymous JSCompositeElementType
   * subclass, unlike the JSStubElementType constants below; its only behaviour is the construct
   * override.
   */
  IElementType EXTERNAL_MODULE_REFERENCE = new JSCompositeElementType("EXTERNAL_MODULE_REFERENCE") {
    @Override
    public JSElement construct(ASTNode node) {
      // construct is called with an AST node of this type and returns a new PSI wrapper around it,
      // so the PSI class for the node is fixed here.
      return new TypeScriptExternalModuleReferenceImpl(node);
    }
  };
  /**
   * Same pattern as EXTERNAL_MODULE_REFERENCE: a composite type whose construct wraps the node in
   * TypeScriptEntityNameImpl.
   */
  IElementType ENTITY_NAME = new JSCompositeElementType("ENTITY_NAME") {
    @Override
    public JSElement construct(ASTNode node) {
      return new TypeScriptEntityNameImpl(node);
    }
  };

  /**
   * Each stub element type is typed as JSStubElementType<stub class, PSI interface>, and the
   * generic pair must match what the dedicated ElementType class produces; the variable type uses
   * JSVariableStub parameterized by JSVariable.
   */
  JSStubElementType<JSVariableStub<JSVariable>,JSVariable> TYPESCRIPT_VARIABLE = new TypeScriptVariableElementType();
  /**
   * Parameters get their own TypeScript element type rather than sharing the variable one, with
   * JSParameterStub and JSParameter as its pair.
   */
  JSStubElementType<JSParameterStub,JSParameter> TYPESCRIPT_PARAMETER = new TypeScriptParameterElementType();
  JSStubElementType<TypeScriptImportStatementStub, TypeScriptImportStatement> IMPORT_STATEMENT = new TypeScriptImportStatementElementType();
  JSStubElementType<TypeScriptObjectTypeStub,TypeScriptObjectType> OBJECT_TYPE = new TypeScriptObjectTypeElementType();
  JSStubElementType<TypeScriptTupleTypeStub,TypeScriptTupleType> TUPLE_TYPE = new TypeScriptTupleTypeElementType();
  JSStubElementType<TypeScriptUnionOrIntersectionTypeStub, TypeScriptUnionOrIntersectionType> UNION_OR_INTERSECTION_TYPE = new TypeScriptUnionOrIntersectionTypeElementType();
  JSStubElementType<TypeScriptPropertySignatureStub,TypeScriptPropertySignature> PROPERTY_SIGNATURE = new TypeScriptPropertySignatureElementType();
  JSStubElementType<TypeScriptTypeParameterListStub,TypeScriptTypeParameterList> TYPE_PARAMETER_LIST = new TypeScriptTypeParameterListElementType();
  JSStubElementType<TypeScriptTypeParameterStub,TypeScriptTypeParameter> TYPE_PARAMETER = new TypeScriptTypeParameterElementType();
  /**
   * SINGLE_TYPE, OBJECT_TYPE, TUPLE_TYPE, UNION_OR_INTERSECTION_TYPE and the other type-expression
   * kinds declared here are also listed in TYPES_ARRAY, so a new type-expression kind usually
   * needs adding in both places.
   */
  JSStubElementType<TypeScriptSingleTypeStub,TypeScriptSingleType> SINGLE_TYPE = new TypeScriptSingleTypeElementType();
  JSStubElementType<TypeScriptTypeArgumentListStub,TypeScriptTypeArgumentList> TYPE_ARGUMENT_LIST = new TypeScriptTypeArgumentListElementType();
  JSStubElementType<TypeScriptImplicitModuleStub, TypeScriptImplicitModule> IMPLICIT_MODULE = new TypeScriptImplicitModuleElementType();
  JSStubElementType<TypeScriptExportAssignmentStub, TypeScriptExportAssignment> EXPORT_ASSIGNMENT = new TypeScriptExportAssignmentElementType();
  JSStubElementType<TypeScriptIndexSignatureStub, TypeScriptIndexSignature> INDEX_SIGNATURE = new TypeScriptIndexSignatureElementType();
  JSStubElementType<TypeScriptTypePredicateStub, TypeScriptTypePredicate> TYPE_PREDICATE = new TypeScriptTypePredicateElementType();
  JSStubElementType<TypeScriptArrayTypeStub, TypeScriptArrayType> ARRAY_TYPE = new TypeScriptArrayTypeElementType();
  JSStubElementType<TypeScriptStringLiteralTypeStub, TypeScriptStringLiteralType> STRING_LITERAL_TYPE = new TypeScriptStringLiteralTypeElementType();
  JSStubElementType<TypeScriptTypeofTypeStub, TypeScriptTypeofType> TYPEOF_TYPE = new TypeScriptTypeofTypeElementType();
  JSStubElementType<TypeScriptFunctionTypeStub, TypeScriptFunctionType> FUNCTION_TYPE = new TypeScriptFunctionTypeElementType();

  /**
   * The raw-typed array holds nine type-expression element types and leaves out the list,
   * parameter, signature and declaration types such as TYPE_PARAMETER, TYPE_ARGUMENT_LIST,
   * PROPERTY_SIGNATURE and INDEX_SIGNATURE. It must stay below the constants it names, because
   * interface fields are initialized in textual order and a forward reference by simple name does
   * not compile.
   */
  JSStubElementType[] TYPES_ARRAY = {FUNCTION_TYPE, OBJECT_TYPE, SINGLE_TYPE, ARRAY_TYPE, STRING_LITERAL_TYPE, TYPEOF_TYPE, TUPLE_TYPE, UNION_OR_INTERSECTION_TYPE,
    TYPE_PREDICATE};
  /**
   * Built from TYPES_ARRAY, so this set's membership is the nine types listed there and changes
   * whenever that list changes.
   */
  TokenSet TYPESCRIPT_TYPES = TokenSet.create(TYPES_ARRAY);
}
