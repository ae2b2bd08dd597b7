/*
 * Declares the element types for a set of Puppet syntax nodes and maps each type to the class that
 * wraps its AST node. Each constant is created once, when the interface is initialised.
 * Factory.createElement compares a node's element type by reference against these same instances
 * and returns a new implementation object when one matches. The factory has a branch for each of
 * the twelve constants declared here; any other type ends in an AssertionError.
 */
package com.intellij.lang.puppet.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.lang.puppet.psi.impl.PuppetEdgeImpl;
import com.intellij.lang.puppet.psi.impl.PuppetParameterNameImpl;
import com.intellij.lang.puppet.psi.impl.PuppetRegExpImpl;
import com.intellij.lang.puppet.psi.impl.PuppetRelationshipImpl;
import com.intellij.lang.puppet.psi.impl.PuppetRelationshipLeftSideImpl;
import com.intellij.lang.puppet.psi.impl.PuppetRelationshipRightSideImpl;
import com.intellij.lang.puppet.psi.impl.PuppetResourceImpl;
import com.intellij.lang.puppet.psi.impl.PuppetResourceNameImpl;
import com.intellij.lang.puppet.psi.impl.PuppetResourceParameterImpl;
import com.intellij.lang.puppet.psi.impl.PuppetSelectorHandImpl;
import com.intellij.lang.puppet.psi.impl.PuppetSelectorValueImpl;
import com.intellij.lang.puppet.psi.impl.PuppetUnlessStatementImpl;

/**
 * Element types of the syntax-tree nodes, and the factory that makes the node class for each.
 */
public interface PuppetTypes {
  /**
   * The debug names only label the types; matching is decided by identity, not by name, so a
   * second PuppetElementType with the same name would not match.
   */
  IElementType EDGE = new PuppetElementType("EDGE");
  IElementType PARAMETER_NAME = new PuppetElementType("PARAMETER_NAME");
  IElementType REG_EXP = new PuppetElementType("REG_EXP");
  IElementType RELATIONSHIP = new PuppetElementType("RELATIONSHIP");
  IElementType RELATIONSHIP_LEFT_SIDE = new PuppetElementType("RELATIONSHIP_LEFT_SIDE");
  IElementType RELATIONSHIP_RIGHT_SIDE = new PuppetElementType("RELATIONSHIP_RIGHT_SIDE");
  IElementType RESOURCE = new PuppetElementType("RESOURCE");
  IElementType RESOURCE_NAME = new PuppetElementType("RESOURCE_NAME");
  IElementType RESOURCE_PARAMETER = new PuppetElementType("RESOURCE_PARAMETER");
  IElementType SELECTOR_HAND = new PuppetElementType("SELECTOR_HAND");
  IElementType SELECTOR_VALUE = new PuppetElementType("SELECTOR_VALUE");
  IElementType UNLESS_STATEMENT = new PuppetElementType("UNLESS_STATEMENT");

  class Factory {
    public static PsiElement createElement(ASTNode node) {
      // Matching is by reference: for example, a node whose type is the RESOURCE constant yields a
      // new PuppetResourceImpl, and each call makes a new object.
      IElementType type = node.getElementType();
      if (type == EDGE) return new PuppetEdgeImpl(node);
      if (type == PARAMETER_NAME) return new PuppetParameterNameImpl(node);
      if (type == REG_EXP) return new PuppetRegExpImpl(node);
      if (type == RELATIONSHIP) return new PuppetRelationshipImpl(node);
      if (type == RELATIONSHIP_LEFT_SIDE) return new PuppetRelationshipLeftSideImpl(node);
      if (type == RELATIONSHIP_RIGHT_SIDE) return new PuppetRelationshipRightSideImpl(node);
      if (type == RESOURCE) return new PuppetResourceImpl(node);
      if (type == RESOURCE_NAME) return new PuppetResourceNameImpl(node);
      if (type == RESOURCE_PARAMETER) return new PuppetResourceParameterImpl(node);
      if (type == SELECTOR_HAND) return new PuppetSelectorHandImpl(node);
      if (type == SELECTOR_VALUE) return new PuppetSelectorValueImpl(node);
      if (type == UNLESS_STATEMENT) return new PuppetUnlessStatementImpl(node);
      // Reached for any element type that has no branch above, so a new constant needs its own
      // line here, or createElement throws for nodes of that type.
      throw new AssertionError("Unknown element type: " + type);
    }
  }
}
