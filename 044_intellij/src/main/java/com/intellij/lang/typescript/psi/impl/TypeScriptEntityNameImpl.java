/*
 * A PSI node for a TypeScript entity name, possibly qualified, that acts as its own reference. The
 * name comes from its direct identifier token, and the qualifier is a nested entity-name child, so
 * each node covers one segment. multiResolve does the lookup. Unqualified names search local
 * declarations, and qualified names first resolve the qualifier, then search inside the modules or
 * files it reaches, directly or through an import statement. resolve and isReferenceTo both build
 * on multiResolve, renaming is refused, and bindToElement swaps the identifier token.
 */
package com.intellij.lang.typescript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.ecmascript6.TypeScriptResolveProcessor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.refactoring.rename.BindablePsiReference;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptEntityNameImpl extends JSElementImpl implements TypeScriptEntityName, BindablePsiReference
{
	public TypeScriptEntityNameImpl( ASTNode node )
	{
		super( node );
	}

	@Override
	@NotNull
	public ResolveResult[] multiResolve( boolean incompleteCode )
	{
		// The lookup logic lives in doResolve and is handed to JSResolveUtil.resolve together with
		// the containing file and this element.
		ResolveResult[] results = JSResolveUtil.resolve( getContainingFile(), this, new JSResolveUtil.Resolver<TypeScriptEntityNameImpl>()
		{
			@Override
			public ResolveResult[] doResolve()
			{
				final String referenceName = getReferenceName();
				// A node with no identifier child cannot match anything, so it resolves to an
				// empty array.
				if( referenceName == null )
				{
					return ResolveResult.EMPTY_ARRAY;
				}

				final TypeScriptEntityName qualifier = getQualifier();
				final TypeScriptResolveProcessor processor = new TypeScriptResolveProcessor( referenceName, getContainingFile(), TypeScriptEntityNameImpl.this );

				if( qualifier == null )
				{
					// With no qualifier, declarations visible from this element are fed to the
					// processor, which keeps those matching the name.
					JSReferenceExpressionImpl.doProcessLocalDeclarations( TypeScriptEntityNameImpl.this, null, processor, false, false, null );
				}
				else
				{
					// The qualifier resolves recursively through the same method. For A.B.C, A
					// resolves first, then B is searched inside A's results, and C is searched
					// inside B's.
					final ResolveResult[] results = qualifier.multiResolve( false );
					for( ResolveResult result : results )
					{
						PsiElement element = result.getElement();
						// For an import statement, only referenced modules and files are searched;
						// other referenced element kinds add nothing.
						if( element instanceof TypeScriptImportStatement )
						{
							final Collection<? extends PsiElement> referencedElements = ( (TypeScriptImportStatement) element ).findReferencedElements();
							for( PsiElement referencedElement : referencedElements )
							{
								if( referencedElement instanceof TypeScriptModule || referencedElement instanceof JSFile )
								{
									referencedElement.processDeclarations( processor, ResolveState.initial(), referencedElement, TypeScriptEntityNameImpl.this );
								}
							}
						}

						// A qualifier that resolves straight to a module is searched directly;
						// results of any other kind contribute no candidates.
						if( element instanceof TypeScriptModule )
						{
							element.processDeclarations( processor, ResolveState.initial(), element, TypeScriptEntityNameImpl.this );
						}
					}
				}
				return processor.getResultsAsResolveResults();
			}
		} );
		return results;
	}

	@Override
	@Nullable
	public TypeScriptEntityName getQualifier()
	{
		// Only a direct ENTITY_NAME child counts as the qualifier; the cast assumes that such
		// children implement TypeScriptEntityName.
		return (TypeScriptEntityName) findChildByType( TypeScriptElementTypes.ENTITY_NAME );
	}

	@Override
	public PsiReference getReference()
	{
		return this;
	}

	@Override
	@Nullable
	public String getReferenceName()
	{
		final PsiElement identifier = getReferenceNameElement();
		return identifier != null ? identifier.getText() : null;
	}

	@Override
	@Nullable
	public PsiElement getReferenceNameElement()
	{
		// Only direct children are searched. The qualifier's own identifier lies inside the nested
		// node, so in A.B this finds B.
		final ASTNode referenceNameNode = getNode().findChildByType( JSKeywordSets.TS_IDENTIFIERS_TOKENS_SET );
		return referenceNameNode != null ? referenceNameNode.getPsi() : null;
	}

	@Override
	public PsiElement getElement()
	{
		return this;
	}

	@Override
	public TextRange getRangeInElement()
	{
		final PsiElement identifier = getReferenceNameElement();
		// The range runs from the identifier's start to the end of this element. For the text
		// Ns.Foo it is 3 to 6; without an identifier it covers the whole text from 0.
		return new TextRange( identifier != null ? identifier.getStartOffsetInParent() : 0, getTextLength() );
	}

	@Override
	@Nullable
	public PsiElement resolve()
	{
		final ResolveResult[] results = multiResolve( false );
		// Only one valid result counts. No results, an ambiguous set or an invalid single result
		// all give null.
		return results.length == 1 && results[ 0 ].isValidResult() ? results[ 0 ].getElement() : null;
	}

	@Override
	@NotNull
	public String getCanonicalText()
	{
		return getText();
	}

	@Override
	public PsiElement handleElementRename( String newElementName ) throws IncorrectOperationException
	{
		// Renaming through this reference always throws; name changes go through bindToElement
		// instead.
		throw new IncorrectOperationException( "Unexpected rename request" );
	}

	@Override
	public PsiElement bindToElement( @NotNull PsiElement element ) throws IncorrectOperationException
	{
		// The target must be a PsiNamedElement, or the cast fails. The identifier is replaced only
		// when both the old identifier and the new name exist and the names differ, and the
		// qualifier is left untouched.
		final String newName = ( (PsiNamedElement) element ).getName();
		final String referenceName = getReferenceName();
		final PsiElement referenceNameElement = getReferenceNameElement();

		if( referenceNameElement != null && newName != null && !newName.equals( referenceName ) )
		{
			final ASTNode nameElement = JSChangeUtil.createNameIdentifier( getProject(), newName );
			final ASTNode refNode = getNode();
			refNode.replaceChild( referenceNameElement.getNode(), nameElement );
		}

		return this;
	}

	@Override
	public boolean isReferenceTo( final PsiElement element )
	{
		final ResolveResult[] results = multiResolve( false );
		for( ResolveResult result : results )
		{
			// Matching any one of possibly several resolve results is enough, with equivalence
			// decided by the target's manager.
			if( element.getManager().areElementsEquivalent( result.getElement(), element ) )
			{
				return true;
			}
		}

		return false;
	}

	@Override
	@NotNull
	public Object[] getVariants()
	{
		// This reference offers no completion variants.
		return ArrayUtil.EMPTY_OBJECT_ARRAY;
	}

	@Override
	public boolean isSoft()
	{
		return false;
	}

	@Nullable
	@Override
	public String getReferencedName()
	{
		return getReferenceName();
	}

	@Override
	public boolean shouldCheckReferences()
	{
		return true;
	}

	@Override
	public boolean isAttributeReference()
	{
		return false;
	}

	@Nullable
	@Override
	public JSReferenceExpression getNamespaceElement()
	{
		return null;
	}

	@Override
	public JSExpression replace( JSExpression other ) throws UnsupportedOperationException
	{
		// Replacing this node with another expression is not supported and always throws.
		throw new UnsupportedOperationException();
	}
}
