/*
 * Declares the Flow-specific syntax tree node types used when Flow code is parsed. Each anonymous
 * composite type overrides construct so that a parsed AST node of that kind is wrapped in its
 * matching Flow PSI class. The plain JSElementType constants only name node kinds and build no PSI
 * here. FUNCTION_SIGNATURE builds a FlowJSFunctionSignatureImpl both from a stub and from an AST
 * node.
 */
package com.intellij.lang.javascript.flow;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSCompositeElementType;
import com.intellij.lang.javascript.JSElementType;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSFunctionSignatureImpl;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSObjectTypeSpreadImpl;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSTypeCastImpl;
import com.intellij.lang.javascript.flow.psi.impl.FlowJSTypePredicateImpl;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.stubs.TypeScriptFunctionSignatureStub;
import com.intellij.lang.javascript.types.FlowJSMaybeTypeElementType;
import com.intellij.lang.javascript.types.TypeScriptFunctionSignatureElementType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;

public interface FlowJSElementTypes {
  IElementType TYPE_CAST = new JSCompositeElementType("TYPE_CAST") {
    @Override
    public JSElement construct(ASTNode node) {
      return new FlowJSTypeCastImpl(node);
    }
  };

  IElementType OBJECT_TYPE_SPREAD = new JSCompositeElementType("OBJECT_TYPE_SPREAD") {
    @Override
    public JSElement construct(ASTNode node) {
      return new FlowJSObjectTypeSpreadImpl(node);
    }
  };

  IElementType TYPE_PREDICATE = new JSCompositeElementType("TYPE_PREDICATE") {
    @Override
    public JSElement construct(ASTNode node) {
      return new FlowJSTypePredicateImpl(node);
    }
  };

  /**
   * Unlike the other types, no construct is given here, so whatever PSI a maybe type gets is
   * defined by FlowJSMaybeTypeElementType itself.
   */
  IElementType MAYBE_TYPE = new FlowJSMaybeTypeElementType();

  /** A function expression written in Flow. */
  JSElementType FLOW_JS_FUNCTION_EXPRESSION = new JSElementType("FLOW_JS_FUNCTION_EXPRESSION");

  /** A class expression written in Flow. */
  JSElementType FLOW_JS_CLASS_EXPRESSION = new JSElementType("FLOW_JS_CLASS_EXPRESSION");

  /** A boolean literal written as a type, as in "x: true". */
  JSElementType BOOLEAN_LITERAL_TYPE = new JSElementType("BOOLEAN_LITERAL_TYPE");

  /** A number literal written as a type, as in "x: 42". */
  JSElementType NUMBER_LITERAL_TYPE = new JSElementType("NUMBER_LITERAL_TYPE");

  /** A Flow "declare export" declaration. */
  JSElementType DECLARE_EXPORT_DECLARATION = new JSElementType("DECLARE_EXPORT_DECLARATION");


  /**
   * Reuses the TypeScript signature element type under the debug name FLOW_FUNCTION_SIGNATURE, so
   * Flow signatures take TypeScriptFunctionSignatureStub as their stub form.
   */
  TypeScriptFunctionSignatureElementType FUNCTION_SIGNATURE = new TypeScriptFunctionSignatureElementType("FLOW_FUNCTION_SIGNATURE") {
    @Override
    public TypeScriptFunctionSignature createPsi(final @NotNull TypeScriptFunctionSignatureStub stub) {
      return new FlowJSFunctionSignatureImpl(stub, this);
    }

    @Override
    public PsiElement construct(ASTNode node) {
      return new FlowJSFunctionSignatureImpl(node);
    }
  };
}
