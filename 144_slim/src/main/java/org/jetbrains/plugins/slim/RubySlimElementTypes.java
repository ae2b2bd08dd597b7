/*
 * Declares the element type for Ruby compound statements in Slim templates, backed by
 * SlimCompoundStatementImpl.
 */
package org.jetbrains.plugins.slim;

import com.intellij.psi.tree.IElementType;

import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyElementType;

public interface RubySlimElementTypes {
  IElementType COMPOUND_STATEMENT = new RubyElementType("Ruby Slim Compound statement", SlimCompoundStatementImpl.class);
}
