/*
 * Defines the element types that label ES6 nodes in the syntax tree. Six are anonymous
 * JSCompositeElementType subclasses whose construct method wraps the given AST node in the
 * matching PSI implementation; the rest are single instances of dedicated element-type classes. As
 * interface fields they are implicitly public static final, so each exists once and parsers and
 * visitors can compare node types by identity.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6MetaPropertyImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6ObjectTypeImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6PropertySignatureImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6SingleTypeImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6SpreadPropertyImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6TypeArgumentListImpl;
import com.intellij.lang.ecmascript6.types.ES6ClassElementType;
import com.intellij.lang.ecmascript6.types.ES6ExportDeclarationElementType;
import com.intellij.lang.ecmascript6.types.ES6ExportDefaultAssignmentElementType;
import com.intellij.lang.ecmascript6.types.ES6ExportSpecifierAliasElementType;
import com.intellij.lang.ecmascript6.types.ES6ExportSpecifierElementType;
import com.intellij.lang.ecmascript6.types.ES6FromClauseElementType;
import com.intellij.lang.ecmascript6.types.ES6FunctionPropertyElementType;
import com.intellij.lang.ecmascript6.types.ES6ImportDeclarationElementType;
import com.intellij.lang.ecmascript6.types.ES6ImportSpecifierAliasElementType;
import com.intellij.lang.ecmascript6.types.ES6ImportSpecifierElementType;
import com.intellij.lang.ecmascript6.types.ES6ImportedBindingElementType;
import com.intellij.lang.ecmascript6.types.ES6PropertyElementType;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.psi.tree.IElementType;

public interface ES6ElementTypes {
  /**
   * The string is the type's debug name; construct receives a node of this type and returns the
   * PSI wrapper for it.
   */
  IElementType SINGLE_TYPE = new JSCompositeElementType("SINGLE_TYPE") {
    @Override
    public JSElement construct(ASTNode node) {
      return new ES6SingleTypeImpl(node);
    }
  };
  IElementType OBJECT_TYPE = new JSCompositeElementType("OBJECT_TYPE") {
    @Override
    public JSElement construct(ASTNode node) {
      return new ES6ObjectTypeImpl(node);
    }
  };
  /**
   * ES6ExpressionParser closes type arguments that follow a qualified type name, such as the
   * <string> in Map<string>, with this type.
   */
  IElementType TYPE_ARGUMENT_LIST = new JSCompositeElementType("TYPE_ARGUMENT_LIST") {
    @Override
    public JSElement construct(ASTNode node) {
      return new ES6TypeArgumentListImpl(node);
    }
  };
  IElementType PROPERTY_SIGNATURE = new JSCompositeElementType("PROPERTY_SIGNATURE") {
    @Override
    public JSElement construct(ASTNode node) {
      return new ES6PropertySignatureImpl(node);
    }
  };
  /**
   * Produced for `...expr` entries in an object literal, such as { ...defaults }.
   */
  IElementType SPREAD_PROPERTY = new JSCompositeElementType("SPREAD_PROPERTY") {
    @Override
    public JSElement construct(ASTNode node) {
      return new ES6SpreadPropertyImpl(node);
    }
  };

  /**
   * Produced by ES6ExpressionParser for new.target, including malformed forms whose name after the
   * dot is not target.
   */
  IElementType META_PROPERTY = new JSCompositeElementType("META_PROPERTY") {
    @Override
    public JSElement construct(ASTNode node) {
      return new ES6MetaPropertyImpl(node);
    }
  };

  /**
   * ES6ExpressionParser closes shorthand, computed and decorator-only object literal properties
   * with this type.
   */
  ES6PropertyElementType PROPERTY = new ES6PropertyElementType();
  /**
   * Returned by ES6ExpressionParser.getFunctionPropertyElementType and passed on when parsing
   * method bodies in object literals.
   */
  ES6FunctionPropertyElementType FUNCTION_PROPERTY = new ES6FunctionPropertyElementType<>();
  ES6ExportDefaultAssignmentElementType EXPORT_DEFAULT_ASSIGNMENT = new ES6ExportDefaultAssignmentElementType();
  ES6ClassElementType CLASS = new ES6ClassElementType();
  ES6ExportDeclarationElementType EXPORT_DECLARATION = new ES6ExportDeclarationElementType();
  ES6ImportDeclarationElementType IMPORT_DECLARATION = new ES6ImportDeclarationElementType();
  ES6ExportSpecifierAliasElementType EXPORT_SPECIFIER_ALIAS = new ES6ExportSpecifierAliasElementType();
  ES6ImportSpecifierAliasElementType IMPORT_SPECIFIER_ALIAS = new ES6ImportSpecifierAliasElementType();
  ES6ExportSpecifierElementType EXPORT_SPECIFIER = new ES6ExportSpecifierElementType();
  ES6ImportSpecifierElementType IMPORT_SPECIFIER = new ES6ImportSpecifierElementType();
  ES6FromClauseElementType FROM_CLAUSE = new ES6FromClauseElementType();
  ES6ImportedBindingElementType IMPORTED_BINDING = new ES6ImportedBindingElementType();
}
