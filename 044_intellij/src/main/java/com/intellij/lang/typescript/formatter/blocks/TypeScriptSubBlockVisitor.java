/*
 * Adjusts formatter indentation for TypeScript by overriding how the inherited JavaScript
 * sub-block visitor picks a child's indent. Two parent/child combinations get no indent at all,
 * and every other pair falls through to the inherited rule unchanged. The constructor fixes the
 * dialect to TypeScript.
 */
package com.intellij.lang.typescript.formatter.blocks;

import com.intellij.formatting.Indent;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.formatter.blocks.JSBlock;
import com.intellij.lang.javascript.formatter.blocks.SubBlockVisitor;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSubBlockVisitor extends SubBlockVisitor
{
	public TypeScriptSubBlockVisitor( @Nullable final JSBlock block, @NotNull final CodeStyleSettings settings )
	{
		// Hands the TypeScript dialect to the shared visitor, so inherited block building runs in
		// TypeScript mode; the last argument is passed as null.
		super( block, settings, JavaScriptSupportLoader.TYPESCRIPT, null );
	}

	@Override
	@Nullable
	protected Indent getIndent( final ASTNode codeBlock, final ASTNode node )
	{
		final IElementType firstType = codeBlock.getElementType();
		final IElementType secondType = node.getElementType();

		// A code block at the tree root has no parent, so the parent type becomes null and the
		// class check below fails instead of throwing.
		final ASTNode parentNode = codeBlock.getTreeParent();
		final IElementType parentNodeElementType = parentNode != null ? parentNode.getElementType() : null;

		// A reference-expression child of a function declaration gets no indent, but only when
		// that function sits directly inside a TypeScript class.
		if( parentNodeElementType == JSStubElementTypes.TYPESCRIPT_CLASS &&
			JSElementTypes.FUNCTION_DECLARATIONS.contains( firstType ) &&
			JSElementTypes.REFERENCE_EXPRESSION == secondType
			)
		{
			return Indent.getNoneIndent();
		}

		// An identifier inside a property signature stays flush with its signature.
		if( firstType == TypeScriptElementTypes.PROPERTY_SIGNATURE &&
			secondType == JSTokenTypes.IDENTIFIER )
		{
			return Indent.getNoneIndent();
		}

		return super.getIndent( codeBlock, node );
	}
}
