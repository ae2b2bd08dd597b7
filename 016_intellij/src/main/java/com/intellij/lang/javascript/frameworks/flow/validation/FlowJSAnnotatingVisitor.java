/*
 * Adapts the ES6 annotator to Flow syntax. Import bindings marked with `type` or `typeof` skip the
 * base ES6 import checks. Index, property and function signatures and type parameters get semantic
 * highlighting only. The `declare`, module and `type` keywords are highlighted after the base
 * visit has run. Unresolved references are reported with no explicit highlight type.
 */
package com.intellij.lang.javascript.frameworks.flow.validation;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.validation.ES6AnnotatingVisitor;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.highlighting.JSSemanticHighlightingUtil;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSAnnotatingVisitor extends ES6AnnotatingVisitor {
	@Override
	public void visitES6ImportedBinding(ES6ImportedBinding importedBinding) {
		// For `import type Foo from './x'`, the sibling before the binding `Foo`, ignoring
		// whitespace, is the `type` token. The method then returns without calling super, so that
		// binding gets no ES6 import validation. `typeof` is treated the same way.
		PsiElement prevSibling = JSPsiImplUtils.getPrevSiblingIgnoreWhitespace(importedBinding);
		if(prevSibling != null) {
			IElementType elementType = prevSibling.getNode().getElementType();
			if(elementType == JSTokenTypes.TYPE_KEYWORD || elementType == JSTokenTypes.TYPEOF_KEYWORD) {
				return;
			}
		}
		super.visitES6ImportedBinding(importedBinding);
	}

	@Override
	public void visitTypeScriptIndexSignature(TypeScriptIndexSignature indexSignature) {
		// Super is not called here or in the next three visitors, so the base checks for these
		// elements do not run; they are only highlighted.
		JSSemanticHighlightingUtil.highlight(indexSignature, myHighlighter, myHolder);
	}

	@Override
	public void visitTypeScriptPropertySignature(TypeScriptPropertySignature propertySignature) {
		JSSemanticHighlightingUtil.highlight(propertySignature, myHighlighter, myHolder);
	}

	@Override
	public void visitTypeScriptFunctionSignature(TypeScriptFunctionSignature functionSignature) {
		JSSemanticHighlightingUtil.highlight(functionSignature, myHighlighter, myHolder);
	}

	@Override
	public void visitTypeScriptTypeParameter(TypeScriptTypeParameter typeParameter) {
		JSSemanticHighlightingUtil.highlight(typeParameter, myHighlighter, myHolder);
	}

	@Override
	public void visitJSAttributeList(JSAttributeList attributeList) {
		// Super runs first, so base annotations on the attribute list are kept and the keyword
		// highlight is added to them.
		super.visitJSAttributeList(attributeList);
		//highlight 'declare' keyword
		final PsiElement declareElement = attributeList.findModifierElement(JSAttributeList.ModifierType.DECLARE);
		if(declareElement != null) {
			JSSemanticHighlightingUtil.highlightKeyword(declareElement.getNode(), myHolder);
		}
	}

	@Override
	public void visitTypeScriptModule(TypeScriptModule module) {
		super.visitTypeScriptModule(module);
		// Only the first child whose type is in the MODULES keyword set is highlighted.
		ASTNode child = module.getNode().findChildByType(JSKeywordSets.MODULES);
		if(child != null) {
			JSSemanticHighlightingUtil.highlightKeyword(child, myHolder);
		}
	}

	@Override
	public void visitTypeScriptTypeAlias(TypeScriptTypeAlias typeAlias) {
		super.visitTypeScriptTypeAlias(typeAlias);
		// Highlights the `type` keyword that opens an alias such as `type Id = string`, after the
		// base alias checks.
		ASTNode typeKeyword = typeAlias.getNode().findChildByType(JSTokenTypes.TYPE_KEYWORD);
		if(typeKeyword != null) {
			JSSemanticHighlightingUtil.highlightKeyword(typeKeyword, myHolder);
		}
	}

	@Override
	protected Annotation reportUnresolvedRefProblem(@Nullable ProblemHighlightType unresolveReferenceHighlightType,
	                                                @Nullable List<LocalQuickFix> quickFixes,
	                                                @NotNull PsiElement referenceNameElement,
	                                                @NotNull String message,
	                                                @Nullable String inspectionId)
	{
		// The caller's highlight type is dropped and null is passed on, so the base
		// implementation's choice for a null type applies to every unresolved reference here.
		return super.reportUnresolvedRefProblem(null, quickFixes, referenceNameElement, message, inspectionId);
	}

	@Override
	public void visitES6ImportDeclaration(ES6ImportDeclaration importDeclaration) {
		super.visitES6ImportDeclaration(importDeclaration);
		ASTNode node = importDeclaration.getNode();
		// Catches `import type { A } from './a'`: the `type` keyword directly under the import
		// declaration is highlighted after the base checks.
		ASTNode typeKeyword = node.findChildByType(JSTokenTypes.TYPE_KEYWORD);

		if(typeKeyword != null) {
			JSSemanticHighlightingUtil.highlightKeyword(typeKeyword, myHolder);
		}
	}
}
