/*
 * Declares one DroolsElementType constant for each composite node kind, and a factory that turns a
 * syntax node into the PSI class for its element type. Each constant is a single shared instance,
 * so the factory compares by identity: a node tagged CAST_EXPR becomes a DroolsCastExprImpl
 * wrapping that same node. An element type without a branch ends in an AssertionError, so every
 * new constant needs its own branch in createElement.
 */
package com.intellij.plugins.drools.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.plugins.drools.lang.psi.impl.DroolsBooleanLiteralImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsCastExprImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsChunkImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsClassCreatorRestImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsConditionalAndExprImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsConditionalElementImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsConditionalExprImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsConditionalOrExprImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsConsequenceIdImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsInclusiveOrExprImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsInnerCreatorImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsInsertLogicalRhsStatementImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsInsertRhsStatementImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsInstanceOfExprImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsJavaRhsStatementImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsLabelImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsLhsAndImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsSquareArgumentsImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsStringIdImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsStringLiteralImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsSuperSuffixImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsSuperTypeImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsTraitableImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsTypeArgumentImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsTypeArgumentsImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsTypeDeclarationImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsTypeImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsTypeNameImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsQualifiedNameImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsNameIdImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsIdentifierImpl;
import com.intellij.plugins.drools.lang.psi.impl.DroolsArgumentsImpl;

/**
 * Element types of the syntax-tree nodes, and the factory that makes the node class for each.
 */
public interface DroolsTypes {
  /**
   * Each constant is created once, when the interface is initialized; the string is only its debug
   * name, and two types are told apart by reference, not by that name.
   */
  IElementType BOOLEAN_LITERAL = new DroolsElementType("BOOLEAN_LITERAL");
  IElementType CAST_EXPR = new DroolsElementType("CAST_EXPR");
  IElementType CHUNK = new DroolsElementType("CHUNK");
  IElementType CLASS_CREATOR_REST = new DroolsElementType("CLASS_CREATOR_REST");
  IElementType CONDITIONAL_AND_EXPR = new DroolsElementType("CONDITIONAL_AND_EXPR");
  IElementType CONDITIONAL_ELEMENT = new DroolsElementType("CONDITIONAL_ELEMENT");
  IElementType CONDITIONAL_EXPR = new DroolsElementType("CONDITIONAL_EXPR");
  IElementType CONDITIONAL_OR_EXPR = new DroolsElementType("CONDITIONAL_OR_EXPR");
  IElementType CONSEQUENCE_ID = new DroolsElementType("CONSEQUENCE_ID");
  IElementType INCLUSIVE_OR_EXPR = new DroolsElementType("INCLUSIVE_OR_EXPR");
  IElementType INNER_CREATOR = new DroolsElementType("INNER_CREATOR");
  IElementType INSERT_LOGICAL_RHS_STATEMENT = new DroolsElementType("INSERT_LOGICAL_RHS_STATEMENT");
  IElementType INSERT_RHS_STATEMENT = new DroolsElementType("INSERT_RHS_STATEMENT");
  IElementType INSTANCE_OF_EXPR = new DroolsElementType("INSTANCE_OF_EXPR");
  IElementType JAVA_RHS_STATEMENT = new DroolsElementType("JAVA_RHS_STATEMENT");
  IElementType LABEL = new DroolsElementType("LABEL");
  IElementType LHS_AND = new DroolsElementType("LHS_AND");
  IElementType SQUARE_ARGUMENTS = new DroolsElementType("SQUARE_ARGUMENTS");
  IElementType STRING_ID = new DroolsElementType("STRING_ID");
  IElementType STRING_LITERAL = new DroolsElementType("STRING_LITERAL");
  IElementType SUPER_SUFFIX = new DroolsElementType("SUPER_SUFFIX");
  IElementType SUPER_TYPE = new DroolsElementType("SUPER_TYPE");
  IElementType TRAITABLE = new DroolsElementType("TRAITABLE");
  IElementType TYPE_ARGUMENT = new DroolsElementType("TYPE_ARGUMENT");
  IElementType TYPE_ARGUMENTS = new DroolsElementType("TYPE_ARGUMENTS");
  IElementType TYPE_DECLARATION = new DroolsElementType("TYPE_DECLARATION");
  IElementType TYPE = new DroolsElementType("TYPE");
  IElementType TYPE_NAME = new DroolsElementType("TYPE_NAME");
  /**
   * These four come after the others rather than in alphabetical order; the order has no effect,
   * because each constant is a distinct instance that matches exactly one branch of the factory.
   */
  IElementType QUALIFIED_NAME = new DroolsElementType("QUALIFIED_NAME");
  IElementType NAME_ID = new DroolsElementType("NAME_ID");
  IElementType IDENTIFIER = new DroolsElementType("IDENTIFIER");
  IElementType ARGUMENTS = new DroolsElementType("ARGUMENTS");

  /**
   * Holds the single static entry point that maps element types to node classes; it keeps no
   * state.
   */
  class Factory {
    /**
     * Builds a new wrapper object on every call; nothing is cached, so calling twice on one node
     * gives two distinct PSI objects.
     */
    public static PsiElement createElement(ASTNode node) {
      // The type is read once and tested with == against each constant in turn; a LABEL node, for
      // example, fails the first 15 tests and returns a DroolsLabelImpl at the 16th.
      IElementType type = node.getElementType();
      if (type == BOOLEAN_LITERAL) return new DroolsBooleanLiteralImpl(node);
      if (type == CAST_EXPR) return new DroolsCastExprImpl(node);
      if (type == CHUNK) return new DroolsChunkImpl(node);
      if (type == CLASS_CREATOR_REST) return new DroolsClassCreatorRestImpl(node);
      if (type == CONDITIONAL_AND_EXPR) return new DroolsConditionalAndExprImpl(node);
      if (type == CONDITIONAL_ELEMENT) return new DroolsConditionalElementImpl(node);
      if (type == CONDITIONAL_EXPR) return new DroolsConditionalExprImpl(node);
      if (type == CONDITIONAL_OR_EXPR) return new DroolsConditionalOrExprImpl(node);
      if (type == CONSEQUENCE_ID) return new DroolsConsequenceIdImpl(node);
      if (type == INCLUSIVE_OR_EXPR) return new DroolsInclusiveOrExprImpl(node);
      if (type == INNER_CREATOR) return new DroolsInnerCreatorImpl(node);
      if (type == INSERT_LOGICAL_RHS_STATEMENT) return new DroolsInsertLogicalRhsStatementImpl(node);
      if (type == INSERT_RHS_STATEMENT) return new DroolsInsertRhsStatementImpl(node);
      if (type == INSTANCE_OF_EXPR) return new DroolsInstanceOfExprImpl(node);
      if (type == JAVA_RHS_STATEMENT) return new DroolsJavaRhsStatementImpl(node);
      if (type == LABEL) return new DroolsLabelImpl(node);
      if (type == LHS_AND) return new DroolsLhsAndImpl(node);
      if (type == SQUARE_ARGUMENTS) return new DroolsSquareArgumentsImpl(node);
      if (type == STRING_ID) return new DroolsStringIdImpl(node);
      if (type == STRING_LITERAL) return new DroolsStringLiteralImpl(node);
      if (type == SUPER_SUFFIX) return new DroolsSuperSuffixImpl(node);
      if (type == SUPER_TYPE) return new DroolsSuperTypeImpl(node);
      if (type == TRAITABLE) return new DroolsTraitableImpl(node);
      if (type == TYPE_ARGUMENT) return new DroolsTypeArgumentImpl(node);
      if (type == TYPE_ARGUMENTS) return new DroolsTypeArgumentsImpl(node);
      if (type == TYPE_DECLARATION) return new DroolsTypeDeclarationImpl(node);
      // TYPE is tested after TYPE_ARGUMENT, TYPE_ARGUMENTS and TYPE_DECLARATION, yet the similar
      // debug names cannot shadow each other, since the test is by identity rather than by name
      // prefix.
      if (type == TYPE) return new DroolsTypeImpl(node);
      if (type == TYPE_NAME) return new DroolsTypeNameImpl(node);
      if (type == QUALIFIED_NAME) return new DroolsQualifiedNameImpl(node);
      if (type == NAME_ID) return new DroolsNameIdImpl(node);
      if (type == IDENTIFIER) return new DroolsIdentifierImpl(node);
      // ARGUMENTS is the last of the 32 constants, so a node of that type passes all 31 earlier
      // tests before it matches.
      if (type == ARGUMENTS) return new DroolsArgumentsImpl(node);
      // Any other element type fails loudly instead of returning null, and the message shows the
      // type's string form so the unhandled kind can be identified.
      throw new AssertionError("Unknown element type: " + type);
    }
  }
}
