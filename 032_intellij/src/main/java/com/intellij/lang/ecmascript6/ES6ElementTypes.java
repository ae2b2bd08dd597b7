/*
 * Declares the ES6 element types the parser attaches to AST nodes, each a shared constant of this
 * interface. The ten anonymous JSCompositeElementType subclasses each override construct to turn a
 * node of that type into its PSI wrapper, so the node's type decides which implementation class
 * callers get. The other fourteen constants are instances of dedicated element-type classes. They
 * are built with no arguments, except the two class types, which receive an explicit name.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.impl.ES6ExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.impl.ES6MetaPropertyImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6NamespaceExportImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6ObjectTypeImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6PropertySignatureImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6SingleTypeImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6SpreadPropertyImpl;
import com.intellij.lang.ecmascript6.psi.impl.ES6TypeArgumentListImpl;
import com.intellij.lang.ecmascript6.psi.impl.JSBindExpressionImpl;
import com.intellij.lang.ecmascript6.types.ES6ClassElementType;
import com.intellij.lang.ecmascript6.types.ES6ClassExpressionElementType;
import com.intellij.lang.ecmascript6.types.ES6ComputedNameElementType;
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
   * As interface fields these are implicitly public static final, so each type is created once
   * when the interface initializes and is compared by identity. The string is the element type's
   * name. construct runs for a node of this type and returns a new wrapper around that node.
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

  IElementType SPREAD_PROPERTY = new JSCompositeElementType("SPREAD_PROPERTY") {
    @Override
    public JSElement construct(ASTNode node) {
      return new ES6SpreadPropertyImpl(node);
    }
  };

  IElementType META_PROPERTY = new JSCompositeElementType("META_PROPERTY") {
    @Override
    public JSElement construct(ASTNode node) {
      return new ES6MetaPropertyImpl(node);
    }
  };

  IElementType BIND_EXPRESSION = new JSCompositeElementType("BIND_EXPRESSION") {
    @Override
    public JSElement construct(ASTNode node) {
      return new JSBindExpressionImpl(node);
    }
  };

  IElementType NAMESPACE_EXPORT = new JSCompositeElementType("NAMESPACE_EXPORT") {
    @Override
    public JSElement construct(ASTNode node) {
      return new ES6NamespaceExportImpl(node);
    }
  };
  
  IElementType EXPORTED_DEFAULT_BINDING = new JSCompositeElementType("EXPORTED_DEFAULT_BINDING") {
    @Override
    public JSElement construct(ASTNode node) {
      return new ES6ExportedDefaultBinding(node);
    }
  };

  /**
   * From here on, the constants are typed by their own element-type classes rather than plain
   * IElementType, so callers can use those classes' members without a cast. Node construction for
   * them is defined in those classes, not in this interface.
   */
  ES6PropertyElementType PROPERTY = new ES6PropertyElementType();

  ES6ComputedNameElementType COMPUTED_NAME = new ES6ComputedNameElementType();

  ES6FunctionPropertyElementType FUNCTION_PROPERTY = new ES6FunctionPropertyElementType();

  ES6ExportDefaultAssignmentElementType EXPORT_DEFAULT_ASSIGNMENT = new ES6ExportDefaultAssignmentElementType();

  /**
   * The two class-related types take their names as constructor arguments, ES6_CLASS and
   * ES6_CLASS_EXPRESSION, while every other dedicated type is created with no arguments.
   */
  ES6ClassElementType CLASS = new ES6ClassElementType("ES6_CLASS");

  ES6ClassExpressionElementType CLASS_EXPRESSION = new ES6ClassExpressionElementType("ES6_CLASS_EXPRESSION");

  ES6ExportDeclarationElementType EXPORT_DECLARATION = new ES6ExportDeclarationElementType();

  ES6ImportDeclarationElementType IMPORT_DECLARATION = new ES6ImportDeclarationElementType();
  /** The braces of an import with the specifiers in them, as the parser names them. */
  com.intellij.lang.javascript.JSElementType NAMED_IMPORTS = new JSCompositeElementType("NAMED_IMPORTS") {
    // This constant is declared as a JSElementType while being built from JSCompositeElementType,
    // and its wrapper class is named by full package path rather than through an import.
    @Override
    public JSElement construct(ASTNode node) {
      return new com.intellij.lang.ecmascript6.psi.impl.ES6NamedImportsImpl(node);
    }
  };

  /**
   * Alias and specifier types come in separate export and import pairs, so an import specifier
   * node and an export specifier node never share an element type.
   */
  ES6ExportSpecifierAliasElementType EXPORT_SPECIFIER_ALIAS = new ES6ExportSpecifierAliasElementType();

  ES6ImportSpecifierAliasElementType IMPORT_SPECIFIER_ALIAS = new ES6ImportSpecifierAliasElementType();
  
  ES6ExportSpecifierElementType EXPORT_SPECIFIER = new ES6ExportSpecifierElementType();

  ES6ImportSpecifierElementType IMPORT_SPECIFIER = new ES6ImportSpecifierElementType();

  /**
   * FROM_CLAUSE is also used by the completion contributor, which treats an import that already
   * has one as needing no 'from' keyword.
   */
  ES6FromClauseElementType FROM_CLAUSE = new ES6FromClauseElementType();

  ES6ImportedBindingElementType IMPORTED_BINDING = new ES6ImportedBindingElementType();
}
