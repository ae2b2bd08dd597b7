/*
 * Declares the JavaScript and TypeScript element types as interface constants, all created when
 * the interface is initialized and compared by identity, as VARIABLE's construct does. Most
 * composite types override construct to map an AST node of that type to its PSI class; plain
 * JSElementType entries have no such mapping here. Later constants reuse earlier instances: token
 * sets group types already created, EXTENDS_LIST is DEFAULT_EXTENDS_LIST, and the module and
 * TypeScript entries are the instances that ES6ElementTypes and TypeScriptStubElementTypes hold.
 * Embedded content types are bound to the dialect singletons of JavaScriptSupportLoader.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6ClassImpl;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.impl.ES6ReferenceListImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.JSStringTemplateExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptCallSignatureImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptEnumImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFunctionPropertyImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptInterfaceImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptModuleImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptNewExpressionImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptTypeAliasImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSAttributeListImpl;
import com.intellij.lang.javascript.psi.ecmal4.impl.JSReferenceListMemberImpl;
import com.intellij.lang.javascript.psi.impl.JSArrayLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSAssignmentExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSCallExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSDefinitionExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSDestructuringArrayImpl;
import com.intellij.lang.javascript.psi.impl.JSDestructuringObjectImpl;
import com.intellij.lang.javascript.psi.impl.JSDestructuringPropertyImpl;
import com.intellij.lang.javascript.psi.impl.JSDestructuringShorthandedPropertyImpl;
import com.intellij.lang.javascript.psi.impl.JSEmbeddedContentImpl;
import com.intellij.lang.javascript.psi.impl.JSFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSNewExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSObjectLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSParameterListImpl;
import com.intellij.lang.javascript.psi.impl.JSReturnStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSSpreadExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSVarStatementImpl;
import com.intellij.lang.javascript.psi.impl.JSVariableImpl;
import com.intellij.lang.javascript.psi.impl.JSFieldImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptFieldImpl;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptEnumFieldImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.typescript.psi.impl.ES7DecoratorImpl;
import com.intellij.lang.ecmascript6.types.ES6ExportDeclarationElementType;
import com.intellij.lang.javascript.types.JSEmbeddedContentElementType;
import com.intellij.lang.javascript.types.JSEmbeddedExpressionElementType;
import com.intellij.lang.javascript.types.TypeScriptFunctionSignatureElementType;
import com.intellij.psi.tree.IElementType;
import com.intellij.lang.typescript.TypeScriptStubElementTypes;
import com.intellij.psi.tree.TokenSet;

public interface JSStubElementTypes {
  /**
   * Each anonymous JSCompositeElementType builds a new PSI wrapper for every node in construct.
   * Here that is a function declaration, with the type argument of JSFunctionImpl inferred.
   */
  JSElementType FUNCTION_DECLARATION = new JSCompositeElementType("FUNCTION_DECLARATION") {
    @Override public JSElement construct(ASTNode node) { return new JSFunctionImpl<>(node); }
  };
  JSElementType PARAMETER_LIST = new JSCompositeElementType("PARAMETER_LIST") {
    @Override public JSElement construct(ASTNode node) { return new JSParameterListImpl(node); }
  };
  /**
   * Uses its own element type class, so its PSI mapping is kept there and not in this interface.
   */
  JSElementType FORMAL_PARAMETER = new com.intellij.lang.javascript.types.JSParameterElementType("FORMAL_PARAMETER");
  JSElementType VARIABLE = new JSCompositeElementType("VARIABLE") {
    /** A variable of a class body is a field of the class (TypeScript's field in a TypeScript class, a member in an enum). */
    @Override public JSElement construct(ASTNode node) {
      // The owner is the node two levels up. Without a parent or grandparent it is null, and the
      // node gets JSVariableImpl.
      ASTNode owner = node.getTreeParent() == null ? null : node.getTreeParent().getTreeParent();
      if (owner == null || !(owner.getPsi() instanceof JSClass)) return new JSVariableImpl<>(node);
      // TYPESCRIPT_ENUM and TYPESCRIPT_CLASS are declared further down. This works because
      // construct reads them only when a node is built, after the interface is initialized. For a
      // JSClass owner, an enum gives TypeScriptEnumFieldImpl, TYPESCRIPT_CLASS gives
      // TypeScriptFieldImpl, and any other owner gives JSFieldImpl.
      if (owner.getElementType() == TYPESCRIPT_ENUM) return new TypeScriptEnumFieldImpl(node);
      return owner.getElementType() == TYPESCRIPT_CLASS ? new TypeScriptFieldImpl(node) : new JSFieldImpl(node);
    }
  };
  /**
   * Plain JSElementType entries carry only their name string; no construct mapping is defined for
   * them in this interface.
   */
  JSElementType ATTRIBUTE = new JSElementType("ATTRIBUTE");
  JSElementType ATTRIBUTE_NAME_VALUE_PAIR = new JSElementType("ATTRIBUTE_NAME_VALUE_PAIR");
  JSElementType ATTRIBUTE_LIST = new JSCompositeElementType("ATTRIBUTE_LIST") {
    @Override public JSElement construct(ASTNode node) { return new JSAttributeListImpl(node); }
  };
  JSElementType PACKAGE_STATEMENT = new JSElementType("PACKAGE_STATEMENT");
  JSElementType IMPORT_STATEMENT = new JSElementType("IMPORT_STATEMENT");
  /**
   * Every CLASS node gets ES6ClassImpl, with no dialect check in this mapping.
   */
  JSElementType CLASS = new JSCompositeElementType("CLASS") {
    @Override public JSElement construct(ASTNode node) { return new ES6ClassImpl(node); }
  };
  /**
   * DEFAULT_EXTENDS_LIST, ES6_EXTENDS_LIST and IMPLEMENTS_LIST all build ES6ReferenceListImpl, but
   * they are three separate instances, so an identity check against one never matches the others.
   */
  JSElementType DEFAULT_EXTENDS_LIST = new JSCompositeElementType("EXTENDS_LIST") {
    @Override public JSElement construct(ASTNode node) { return new ES6ReferenceListImpl(node); }
  };
  JSElementType EXTENDS_LIST_MEMBER = new JSCompositeElementType("EXTEND_LIST_MEMBER") {
    @Override public JSElement construct(ASTNode node) { return new JSReferenceListMemberImpl(node); }
  };
  JSElementType ES6_EXTENDS_LIST = new JSCompositeElementType("ES6_EXTEND_LIST") {
    @Override public JSElement construct(ASTNode node) { return new ES6ReferenceListImpl(node); }
  };
  JSElementType IMPLEMENTS_LIST = new JSCompositeElementType("IMPLEMENTS_LIST") {
    @Override public JSElement construct(ASTNode node) { return new ES6ReferenceListImpl(node); }
  };
  JSElementType USE_NAMESPACE_DIRECTIVE = new JSElementType("USE_NAMESPACE_DIRECTIVE");
  JSElementType INCLUDE_DIRECTIVE = new JSElementType("INCLUDE_DIRECTIVE");
  JSElementType NAMESPACE_DECLARATION = new JSElementType("NAMESPACE_DECLARATION");
  /**
   * Typed at its concrete class and not as JSElementType, so callers reach its own members without
   * a cast. VARIABLE's construct compares owner types against this instance.
   */
  com.intellij.lang.javascript.types.TypeScriptClassElementType TYPESCRIPT_CLASS = new com.intellij.lang.javascript.types.TypeScriptClassElementType("TYPESCRIPT_CLASS");
  /**
   * A plain type, separate from CLASS_EXPRESSION below, which is taken from ES6ElementTypes.
   */
  JSElementType TYPESCRIPT_CLASS_EXPRESSION = new JSElementType("TYPESCRIPT_CLASS_EXPRESSION");
  JSElementType TYPESCRIPT_INTERFACE =  new JSCompositeElementType("TYPESCRIPT_INTERFACE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptInterfaceImpl(node); }
  };
  JSElementType TYPESCRIPT_ENUM = new JSCompositeElementType("TYPESCRIPT_ENUM") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptEnumImpl(node); }
  };
  JSElementType TYPESCRIPT_TYPE_ALIAS = new JSCompositeElementType("TYPESCRIPT_TYPE_ALIAS") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptTypeAliasImpl(node); }
  };
  JSElementType TYPESCRIPT_MODULE = new JSCompositeElementType("TYPESCRIPT_MODULE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptModuleImpl(node); }
  };
  JSElementType CALL_SIGNATURE = new JSCompositeElementType("CALL_SIGNATURE") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptCallSignatureImpl(node); }
  };
  /**
   * Also kept at its concrete type, with its mapping in that class.
   */
  TypeScriptFunctionSignatureElementType FUNCTION_SIGNATURE = new TypeScriptFunctionSignatureElementType("FUNCTION_SIGNATURE");
  JSElementType TYPESCRIPT_FUNCTION = new JSCompositeElementType("TYPESCRIPT_FUNCTION") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptFunctionImpl(node); }
  };
  JSElementType TYPESCRIPT_FUNCTION_EXPRESSION = new JSCompositeElementType("TYPESCRIPT_FUNCTION_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptFunctionExpressionImpl(node); }
  };
  JSElementType TYPESCRIPT_FUNCTION_PROPERTY = new JSCompositeElementType("TYPESCRIPT_FUNCTION_PROPERTY") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptFunctionPropertyImpl(node); }
  };
  /**
   * Shares the name string ATTRIBUTE with the ATTRIBUTE constant but is a different instance, so
   * the two print alike while identity checks tell them apart.
   */
  JSElementType ES6_DECORATOR = new JSElementType("ATTRIBUTE");
  JSElementType ES7_DECORATOR = new JSCompositeElementType("ES7_DECORATOR") {
    @Override public JSElement construct(ASTNode node) { return new ES7DecoratorImpl(node); }
  };
  /**
   * Has the same name string as NEW_EXPRESSION but is a separate instance that builds
   * TypeScriptNewExpressionImpl. The type on the node therefore decides which PSI class a new
   * expression gets.
   */
  JSElementType TYPESCRIPT_NEW_EXPRESSION = new JSCompositeElementType("NEW_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new TypeScriptNewExpressionImpl(node); }
  };
  JSElementType VAR_STATEMENT = new JSCompositeElementType("VAR_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSVarStatementImpl(node); }
  };
  JSElementType FUNCTION_EXPRESSION = new JSCompositeElementType("FUNCTION_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSFunctionExpressionImpl<>(node); }
  };
  /**
   * Created through a no-argument constructor of its own element type class, with no name string
   * passed here.
   */
  JSElementType PROPERTY = new com.intellij.lang.javascript.types.JSPropertyElementType();
  JSElementType DEFINITION_EXPRESSION = new JSCompositeElementType("DEFINITION_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSDefinitionExpressionImpl(node); }
  };
  JSElementType LITERAL_EXPRESSION = new JSCompositeElementType("LITERAL_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSLiteralExpressionImpl(node); }
  };
  JSElementType STRING_TEMPLATE_EXPRESSION = new JSCompositeElementType("STRING_TEMPLATE_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSStringTemplateExpressionImpl(node); }
  };
  JSElementType DOC_COMMENT = new JSElementType("DOC_COMMENT");
  JSElementType CALL_EXPRESSION = new JSCompositeElementType("CALL_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSCallExpressionImpl(node); }
  };
  JSElementType NEW_EXPRESSION = new JSCompositeElementType("NEW_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSNewExpressionImpl(node); }
  };
  JSElementType OBJECT_LITERAL_EXPRESSION = new JSCompositeElementType("OBJECT_LITERAL") {
    @Override public JSElement construct(ASTNode node) { return new JSObjectLiteralExpressionImpl(node); }
  };
  JSElementType ARRAY_LITERAL_EXPRESSION = new JSCompositeElementType("ARRAY_LITERAL") {
    @Override public JSElement construct(ASTNode node) { return new JSArrayLiteralExpressionImpl(node); }
  };
  JSElementType ASSIGNMENT_EXPRESSION = new JSCompositeElementType("ASSIGNMENT_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSAssignmentExpressionImpl(node); }
  };
  JSElementType RETURN_STATEMENT = new JSCompositeElementType("RETURN_STATEMENT") {
    @Override public JSElement construct(ASTNode node) { return new JSReturnStatementImpl(node); }
  };
  /**
   * Typed at its generic concrete class, parameterized by the destructuring element PSI interface,
   * so that class's API stays visible to callers.
   */
  com.intellij.lang.javascript.types.JSDestructuringElementElementType<com.intellij.lang.javascript.psi.JSDestructuringElement> DESTRUCTURING_ELEMENT =
    new com.intellij.lang.javascript.types.JSDestructuringElementElementType<>();
  JSElementType DESTRUCTURING_OBJECT = new JSCompositeElementType("DESTRUCTURING_OBJECT") {
    @Override public JSElement construct(ASTNode node) { return new JSDestructuringObjectImpl(node); }
  };
  JSElementType DESTRUCTURING_ARRAY = new JSCompositeElementType("DESTRUCTURING_ARRAY") {
    @Override public JSElement construct(ASTNode node) { return new JSDestructuringArrayImpl(node); }
  };
  JSElementType DESTRUCTURING_ARRAY_REST = new JSElementType("DESTRUCTURING_ARRAY_REST");
  JSElementType DESTRUCTURING_PROPERTY = new JSCompositeElementType("DESTRUCTURING_PROPERTY") {
    @Override public JSElement construct(ASTNode node) { return new JSDestructuringPropertyImpl(node); }
  };
  JSElementType DESTRUCTURING_SHORTHANDED_PROPERTY = new JSCompositeElementType("DESTRUCTURING_SHORTHANDED_PROPERTY") {
    @Override public JSElement construct(ASTNode node) { return new JSDestructuringShorthandedPropertyImpl(node); }
  };
  JSElementType SPREAD_EXPRESSION = new JSCompositeElementType("SPREAD_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSSpreadExpressionImpl(node); }
  };
  /**
   * One set holds both destructuring property types, so a single contains call covers either one.
   * The qualified name would compile even above the fields' declarations, but there it would read
   * them before they are assigned, so the set must stay below its members.
   */
  TokenSet DESTRUCTURING_PROPERTIES = TokenSet.create(JSStubElementTypes.DESTRUCTURING_PROPERTY, DESTRUCTURING_SHORTHANDED_PROPERTY);
  /**
   * A single-member set for APIs that take a TokenSet and not one element type; VAR_STATEMENTS
   * below follows the same pattern.
   */
  TokenSet ATTRIBUTE_LISTS = TokenSet.create(JSStubElementTypes.ATTRIBUTE_LIST);
  com.intellij.lang.javascript.types.JSDestructuringParameterElementType DESTRUCTURING_PARAMETER =
    new com.intellij.lang.javascript.types.JSDestructuringParameterElementType();
  /**
   * Bound to the ECMA_SCRIPT_6 dialect instance. Reading that constant triggers initialization of
   * JavaScriptSupportLoader during this interface's own initialization.
   */
  IElementType EMBEDDED_CONTENT = new JSEmbeddedContentElementType(JavaScriptSupportLoader.ECMA_SCRIPT_6, "");
  /**
   * Declared as IElementType although it is a composite type with a construct mapping, so callers
   * see only the IElementType API unless they cast.
   */
  IElementType EMBEDDED_EXPRESSION = new JSCompositeElementType("EMBEDDED_EXPRESSION") {
    @Override public JSElement construct(ASTNode node) { return new JSEmbeddedContentImpl(node); }
  };
  JSElementType EMPTY_EXPRESSION = new JSElementType("EMPTY_EXPRESSION");
  /**
   * A plain type with no construct mapping, separate from TYPESCRIPT_FUNCTION_PROPERTY, which
   * builds its own PSI.
   */
  JSElementType FUNCTION_PROPERTY = new JSElementType("JS_FUNCTION_PROPERTY");
  /**
   * XML_JS_SCRIPT and XML_JS_GENERIC_ARG_SCRIPT are two instances of the same embedded expression
   * type class, told apart by their name strings and by identity.
   */
  IElementType XML_JS_SCRIPT = new JSEmbeddedExpressionElementType("XML_JS_SCRIPT");
  IElementType XML_JS_GENERIC_ARG_SCRIPT = new JSEmbeddedExpressionElementType("XML_JS_GENERIC_ARG_SCRIPT");
  JSElementType XML_ATTRIBUTE = new JSElementType("PsiElement(XML_ATTRIBUTE)");

  // The class expression, computed name, field, decorator, static block and module (import, export) nodes
  // (those ES6ElementTypes also holds are the same instances, so identity checks match under either name)
  JSElementType COMPUTED_NAME = ES6ElementTypes.COMPUTED_NAME;
  JSElementType EXPORT_DEFAULT_ASSIGNMENT = ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT;
  /**
   * FIELD and FIELD_STATEMENT are new plain types created here, unlike the aliases around them,
   * and are separate from the field PSI classes that VARIABLE builds.
   */
  JSElementType FIELD = new JSElementType("FIELD");
  JSElementType FIELD_STATEMENT = new JSElementType("FIELD_STATEMENT");
  JSElementType CLASS_EXPRESSION = ES6ElementTypes.CLASS_EXPRESSION;
  /**
   * Typed at its concrete element type class, so callers can use its own members without a cast.
   */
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
  /**
   * IMPORT_CALL, ES6_DECORATOR_DECLARATION, STATIC_BLOCK and TRAIT are new instances owned by this
   * interface. ES6_DECORATOR_DECLARATION is distinct from both decorator types declared earlier.
   */
  JSElementType IMPORT_CALL = new JSElementType("IMPORT_CALL");
  JSElementType ES6_DECORATOR_DECLARATION = new JSElementType("ES6_DECORATOR_DECLARATION");
  JSElementType STATIC_BLOCK = new JSElementType("STATIC_BLOCK");
  JSElementType TRAIT = new JSElementType("TRAIT");
  /** The extends list of an interface, under the name the parser gives it (a class's is ES6_EXTENDS_LIST). */
  JSElementType EXTENDS_LIST = DEFAULT_EXTENDS_LIST;
  /**
   * FUNCTION_TYPE and TYPESCRIPT_PARAMETER are the same instances that TypeScriptStubElementTypes
   * holds, so identity checks match under either name.
   */
  JSElementType FUNCTION_TYPE = TypeScriptStubElementTypes.FUNCTION_TYPE;
  JSElementType TYPESCRIPT_PARAMETER = TypeScriptStubElementTypes.TYPESCRIPT_PARAMETER;
  TokenSet VAR_STATEMENTS = TokenSet.create(VAR_STATEMENT);
  /**
   * There is one embedded content type per dialect. ES6_EMBEDDED_CONTENT uses the same dialect as
   * EMBEDDED_CONTENT but is its own instance, while the JSX and TS versions bind JSX_HARMONY and
   * TYPESCRIPT.
   */
  IElementType ES6_EMBEDDED_CONTENT = new JSEmbeddedContentElementType(JavaScriptSupportLoader.ECMA_SCRIPT_6, "ES6_");
  IElementType JSX_EMBEDDED_CONTENT = new JSEmbeddedContentElementType(JavaScriptSupportLoader.JSX_HARMONY, "JSX_");
  IElementType TS_EMBEDDED_CONTENT = new JSEmbeddedContentElementType(JavaScriptSupportLoader.TYPESCRIPT, "TS_");
}
