package com.intellij.lang.javascript;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.types.ES6ExportDeclarationElementType;
import com.intellij.lang.javascript.types.JSEmbeddedContentElementType;
import com.intellij.lang.javascript.types.JSEmbeddedExpressionElementType;
import com.intellij.lang.javascript.types.TypeScriptFunctionSignatureElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.psi.tree.TokenSet;

/**
 * Element types are distinct objects, but some share a debug name. ES6_DECORATOR and ATTRIBUTE are
 * both "ATTRIBUTE", and TYPESCRIPT_NEW_EXPRESSION and NEW_EXPRESSION are both "NEW_EXPRESSION".
 * Compare these types by identity, never by their string.
 */
public interface JSStubElementTypes {
  JSElementType FUNCTION_DECLARATION = new JSElementType("FUNCTION_DECLARATION");
  JSElementType PARAMETER_LIST = new JSElementType("PARAMETER_LIST");
  JSElementType FORMAL_PARAMETER = new com.intellij.lang.javascript.types.JSParameterElementType("FORMAL_PARAMETER");
  JSElementType VARIABLE = new JSElementType("VARIABLE");
  JSElementType ATTRIBUTE = new JSElementType("ATTRIBUTE");
  JSElementType ATTRIBUTE_NAME_VALUE_PAIR = new JSElementType("ATTRIBUTE_NAME_VALUE_PAIR");
  JSElementType ATTRIBUTE_LIST = new JSElementType("ATTRIBUTE_LIST");
  JSElementType PACKAGE_STATEMENT = new JSElementType("PACKAGE_STATEMENT");
  JSElementType IMPORT_STATEMENT = new JSElementType("IMPORT_STATEMENT");
  JSElementType CLASS = new JSElementType("CLASS");
  JSElementType DEFAULT_EXTENDS_LIST = new JSElementType("EXTENDS_LIST");
  JSElementType EXTENDS_LIST_MEMBER = new JSElementType("EXTEND_LIST_MEMBER");
  JSElementType ES6_EXTENDS_LIST = new JSElementType("ES6_EXTEND_LIST");
  JSElementType IMPLEMENTS_LIST = new JSElementType("IMPLEMENTS_LIST");
  JSElementType USE_NAMESPACE_DIRECTIVE = new JSElementType("USE_NAMESPACE_DIRECTIVE");
  JSElementType INCLUDE_DIRECTIVE = new JSElementType("INCLUDE_DIRECTIVE");
  JSElementType NAMESPACE_DECLARATION = new JSElementType("NAMESPACE_DECLARATION");
  com.intellij.lang.javascript.types.TypeScriptClassElementType TYPESCRIPT_CLASS = new com.intellij.lang.javascript.types.TypeScriptClassElementType("TYPESCRIPT_CLASS");
  JSElementType TYPESCRIPT_CLASS_EXPRESSION = new JSElementType("TYPESCRIPT_CLASS_EXPRESSION");
  JSElementType TYPESCRIPT_INTERFACE =  new JSElementType("TYPESCRIPT_INTERFACE");
  JSElementType TYPESCRIPT_ENUM = new JSElementType("TYPESCRIPT_ENUM");
  JSElementType TYPESCRIPT_TYPE_ALIAS = new JSElementType("TYPESCRIPT_TYPE_ALIAS");
  JSElementType TYPESCRIPT_MODULE = new JSElementType("TYPESCRIPT_MODULE");
  JSElementType CALL_SIGNATURE = new JSElementType("CALL_SIGNATURE");
  TypeScriptFunctionSignatureElementType FUNCTION_SIGNATURE = new TypeScriptFunctionSignatureElementType("FUNCTION_SIGNATURE");
  JSElementType TYPESCRIPT_FUNCTION = new JSElementType("TYPESCRIPT_FUNCTION");
  JSElementType TYPESCRIPT_FUNCTION_EXPRESSION = new JSElementType("TYPESCRIPT_FUNCTION_EXPRESSION");
  JSElementType TYPESCRIPT_FUNCTION_PROPERTY = new JSElementType("TYPESCRIPT_FUNCTION_PROPERTY");
  JSElementType ES6_DECORATOR = new JSElementType("ATTRIBUTE");
  JSElementType ES7_DECORATOR = new JSElementType("ES7_DECORATOR");
  JSElementType TYPESCRIPT_NEW_EXPRESSION = new JSElementType("NEW_EXPRESSION");
  JSElementType VAR_STATEMENT = new JSElementType("VAR_STATEMENT");
  JSElementType FUNCTION_EXPRESSION = new JSElementType("FUNCTION_EXPRESSION");
  JSElementType PROPERTY = new JSElementType("PROPERTY");
  JSElementType DEFINITION_EXPRESSION = new JSElementType("DEFINITION_EXPRESSION");
  JSElementType LITERAL_EXPRESSION = new JSElementType("LITERAL_EXPRESSION");
  JSElementType STRING_TEMPLATE_EXPRESSION = new JSElementType("STRING_TEMPLATE_EXPRESSION");
  JSElementType DOC_COMMENT = new JSElementType("DOC_COMMENT");
  JSElementType CALL_EXPRESSION = new JSElementType("CALL_EXPRESSION");
  JSElementType NEW_EXPRESSION = new JSElementType("NEW_EXPRESSION");
  JSElementType OBJECT_LITERAL_EXPRESSION = new JSElementType("OBJECT_LITERAL");
  JSElementType ARRAY_LITERAL_EXPRESSION = new JSElementType("ARRAY_LITERAL");
  JSElementType ASSIGNMENT_EXPRESSION = new JSElementType("ASSIGNMENT_EXPRESSION");
  JSElementType RETURN_STATEMENT = new JSElementType("RETURN_STATEMENT");
  com.intellij.lang.javascript.types.JSDestructuringElementElementType<com.intellij.lang.javascript.psi.JSDestructuringElement> DESTRUCTURING_ELEMENT =
    new com.intellij.lang.javascript.types.JSDestructuringElementElementType<>();
  JSElementType DESTRUCTURING_OBJECT = new JSElementType("DESTRUCTURING_OBJECT");
  JSElementType DESTRUCTURING_ARRAY = new JSElementType("DESTRUCTURING_ARRAY");
  JSElementType DESTRUCTURING_ARRAY_REST = new JSElementType("DESTRUCTURING_ARRAY_REST");
  JSElementType DESTRUCTURING_PROPERTY = new JSElementType("DESTRUCTURING_PROPERTY");
  JSElementType DESTRUCTURING_SHORTHANDED_PROPERTY = new JSElementType("DESTRUCTURING_SHORTHANDED_PROPERTY");
  JSElementType SPREAD_EXPRESSION = new JSElementType("SPREAD_EXPRESSION");
  /**
   * Interface fields initialise in declaration order. These sets must stay below the constants
   * they list, or they would capture null.
   */
  TokenSet DESTRUCTURING_PROPERTIES = TokenSet.create(JSStubElementTypes.DESTRUCTURING_PROPERTY, DESTRUCTURING_SHORTHANDED_PROPERTY);
  TokenSet ATTRIBUTE_LISTS = TokenSet.create(JSStubElementTypes.ATTRIBUTE_LIST);
  com.intellij.lang.javascript.types.JSDestructuringParameterElementType DESTRUCTURING_PARAMETER =
    new com.intellij.lang.javascript.types.JSDestructuringParameterElementType();
  IElementType EMBEDDED_CONTENT = new JSEmbeddedContentElementType(JavaScriptSupportLoader.ECMA_SCRIPT_6, "");
  IElementType EMBEDDED_EXPRESSION = new JSElementType("EMBEDDED_EXPRESSION");
  JSElementType EMPTY_EXPRESSION = new JSElementType("EMPTY_EXPRESSION");
  JSElementType FUNCTION_PROPERTY = new JSElementType("JS_FUNCTION_PROPERTY");
  IElementType XML_JS_SCRIPT = new JSEmbeddedExpressionElementType("XML_JS_SCRIPT");
  IElementType XML_JS_GENERIC_ARG_SCRIPT = new JSEmbeddedExpressionElementType("XML_JS_GENERIC_ARG_SCRIPT");
  /**
   * The debug name copies the XML attribute's printed form, but this is a separate JS element
   * type.
   */
  JSElementType XML_ATTRIBUTE = new JSElementType("PsiElement(XML_ATTRIBUTE)");

  // The class expression, computed name, field, decorator, static block and module (import, export) nodes
  // (those ES6ElementTypes also holds are the same instances, so identity checks match under either name)
  JSElementType COMPUTED_NAME = ES6ElementTypes.COMPUTED_NAME;
  JSElementType EXPORT_DEFAULT_ASSIGNMENT = ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT;
  JSElementType FIELD = new JSElementType("FIELD");
  JSElementType FIELD_STATEMENT = new JSElementType("FIELD_STATEMENT");
  JSElementType CLASS_EXPRESSION = ES6ElementTypes.CLASS_EXPRESSION;
  ES6ExportDeclarationElementType EXPORT_DECLARATION = ES6ElementTypes.EXPORT_DECLARATION;
  JSElementType IMPORT_DECLARATION = ES6ElementTypes.IMPORT_DECLARATION;
  JSElementType EXPORT_SPECIFIER_ALIAS = ES6ElementTypes.EXPORT_SPECIFIER_ALIAS;
  JSElementType IMPORT_SPECIFIER_ALIAS = ES6ElementTypes.IMPORT_SPECIFIER_ALIAS;
  JSElementType EXPORT_SPECIFIER = ES6ElementTypes.EXPORT_SPECIFIER;
  JSElementType IMPORT_SPECIFIER = ES6ElementTypes.IMPORT_SPECIFIER;
  JSElementType FROM_CLAUSE = ES6ElementTypes.FROM_CLAUSE;
  JSElementType IMPORTED_BINDING = ES6ElementTypes.IMPORTED_BINDING;
  IElementType EXPORTED_DEFAULT_BINDING = ES6ElementTypes.EXPORTED_DEFAULT_BINDING;
  JSElementType NAMED_IMPORTS = ES6ElementTypes.NAMED_IMPORTS;
  IElementType NAMESPACE_EXPORT = ES6ElementTypes.NAMESPACE_EXPORT;
  JSElementType IMPORT_CALL = new JSElementType("IMPORT_CALL");
  JSElementType ES6_DECORATOR_DECLARATION = new JSElementType("ES6_DECORATOR_DECLARATION");
  JSElementType STATIC_BLOCK = new JSElementType("STATIC_BLOCK");
  JSElementType TRAIT = new JSElementType("TRAIT");
  /** The extends list of a class, under the name the parser gives it. */
  JSElementType EXTENDS_LIST = DEFAULT_EXTENDS_LIST;
  JSElementType FUNCTION_TYPE = TypeScriptStubElementTypes.FUNCTION_TYPE;
  JSElementType TYPESCRIPT_PARAMETER = TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER;
  TokenSet VAR_STATEMENTS = TokenSet.create(VAR_STATEMENT);
  IElementType ES6_EMBEDDED_CONTENT = new JSEmbeddedContentElementType(JavaScriptSupportLoader.ECMA_SCRIPT_6, "ES6_");
  IElementType JSX_EMBEDDED_CONTENT = new JSEmbeddedContentElementType(JavaScriptSupportLoader.JSX_HARMONY, "JSX_");
  IElementType TS_EMBEDDED_CONTENT = new JSEmbeddedContentElementType(JavaScriptSupportLoader.TYPESCRIPT, "TS_");
}
