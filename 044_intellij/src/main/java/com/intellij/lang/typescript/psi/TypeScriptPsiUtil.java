/*
 * Static, stateless helpers over TypeScript PSI. They read a declaration's type, test for the
 * declare modifier and a few element kinds, and find a file's or module's export assignment. They
 * also pull a plain name from an identifier or string literal, collect the overload declarations
 * just before a function, and follow a reference through an import statement. No method keeps
 * state, so the helpers can be called in any order.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptModuleImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptPsiUtil
{
	@Nullable
	public static JSType getTypeFromDeclaration( JSNamedElement element )
	{
		// Returns null when the declaration has no type expression. A TypeScriptType node is
		// parsed into a real type; any other node becomes an "any" type tied to that node.
		ASTNode typeExpr = JSPsiImplUtils.getTypeExpressionFromDeclaration( element );
		if( typeExpr != null )
		{
			PsiElement typeExprPsi = typeExpr.getPsi();

			return typeExprPsi instanceof TypeScriptType ? TypeScriptTypeParser.buildTypeFromTypeScript( (TypeScriptType) typeExprPsi ) :
					JSAnyType.get( typeExprPsi, true );
		}
		return null;
	}

	/**
	 * True only when the element owns an attribute list that carries the declare modifier. A null
	 * element fails the instanceof test and gives false.
	 */
	public static boolean isAmbientDeclaration( @Nullable PsiElement element )
	{
		if( element instanceof JSAttributeListOwner )
		{
			JSAttributeList list = ( (JSAttributeListOwner) element ).getAttributeList();
			return list != null && list.hasModifier( JSAttributeList.ModifierType.DECLARE );
		}

		return false;
	}

	/**
	 * Only these five element kinds count; anything else, including null, gives false.
	 */
	public static boolean isNamedTypeDefinition( PsiElement element )
	{
		return element instanceof JSClass ||
				element instanceof TypeScriptTypeParameter ||
				element instanceof ES6ImportSpecifier ||
				element instanceof ES6ImportSpecifierAlias ||
				element instanceof TypeScriptImportStatement;
	}

	/**
	 * Takes one of three lookup paths. A file with a loaded stub searches its child stubs, a file
	 * without a stub scans its PSI children, and a TypeScript module asks for a stub-or-PSI child.
	 * Any other element, or no match, gives null. Each cast assumes that the found node is a
	 * TypeScriptExportAssignment.
	 */
	@Nullable
	public static TypeScriptExportAssignment findExportAssignment( @NotNull PsiElement module )
	{
		TypeScriptExportAssignment exportAssignment = null;
		if( module instanceof PsiFileImpl )
		{
			StubElement<?> stub = ( (PsiFileImpl) module ).getStub();

			if( stub != null )
			{
				final StubElement exportAssignmentStub = stub.findChildStubByType( TypeScriptElementTypes.EXPORT_ASSIGNMENT );
				if( exportAssignmentStub != null )
				{
					exportAssignment = (TypeScriptExportAssignment) exportAssignmentStub.getPsi();
				}
			}
			else
			{
				exportAssignment = (TypeScriptExportAssignment) ( (PsiFileImpl) module ).findChildByClass( TypeScriptExportAssignment.class );
			}
		}
		else if( module instanceof TypeScriptModuleImpl )
		{
			exportAssignment = (TypeScriptExportAssignment) ( (TypeScriptModuleImpl) module ).getStubOrPsiChild( TypeScriptElementTypes.EXPORT_ASSIGNMENT );
		}
		return exportAssignment;
	}

	/**
	 * A parameter counts as a class member only if it has an explicit access type from the
	 * TypeScript access list. A missing attribute list, or no explicit access type in that list,
	 * gives false.
	 */
	public static boolean isClassMember( final JSParameter parameter )
	{
		final JSAttributeList attributeList = parameter.getAttributeList();

		if( attributeList != null )
		{
			final JSAttributeList.AccessType accessType = attributeList.getExplicitAccessType();
			if( JSAttributeList.TYPESCRIPT_ACCESS_TYPE_LIST.contains( accessType ) )
			{
				return true;
			}
		}

		return false;
	}

	@Nullable
	public static String getNameFromIdentifier( @Nullable ASTNode identifier )
	{
		if( identifier == null )
		{
			return null;
		}

		// A reference expression is unwrapped to its first child node. If that child is missing,
		// the second null check returns null.
		if( identifier.getElementType() == JSElementTypes.REFERENCE_EXPRESSION )
		{
			identifier = identifier.getFirstChildNode();
		}

		if( identifier == null )
		{
			return null;
		}

		// A string literal name loses its surrounding quotes, so the text 'foo' in quotes yields
		// foo; any other token is returned as written.
		if( JSTokenTypes.STRING_LITERALS.contains( identifier.getElementType() ) )
		{
			return StringUtil.stripQuotesAroundValue( identifier.getText() );
		}

		return identifier.getText();
	}

	/**
	 * Walks backwards over source-element siblings while each one is a TypeScriptFunction marked
	 * as an overload declaration, and stops at the first that is not. For siblings A (overload), B
	 * (overload) and then the function, the result is [A, B]. If the immediately preceding source
	 * element is not an overload, the method returns an immutable empty list.
	 */
	@NotNull
	public static List<TypeScriptFunction> getOverloadDeclarations( @NotNull final TypeScriptFunction function )
	{
		JSSourceElement prevSibling = PsiTreeUtil.getPrevSiblingOfType( function, JSSourceElement.class );

		if( prevSibling instanceof TypeScriptFunction )
		{
			if( ( (TypeScriptFunction) prevSibling ).isOverloadDeclaration() )
			{
				List<TypeScriptFunction> result = new SmartList<TypeScriptFunction>();

				while( true )
				{
					if( !( prevSibling instanceof TypeScriptFunction ) )
					{
						break;
					}
					if( !( (TypeScriptFunction) prevSibling ).isOverloadDeclaration() )
					{
						break;
					}

					// Inserting at index 0 while walking backwards keeps the result in source
					// order.
					result.add( 0, (TypeScriptFunction) prevSibling );
					prevSibling = PsiTreeUtil.getPrevSiblingOfType( prevSibling, JSSourceElement.class );
				}

				return result;
			}
		}

		return Collections.emptyList();
	}

	/**
	 * Resolves the reference once. If it lands on an import statement that points to exactly one
	 * element, that element is returned instead. With zero or several targets the import statement
	 * itself is returned, and an unresolved reference gives null.
	 */
	@Nullable
	public static PsiElement resolveViaImports( @NotNull final JSReferenceExpression referenceExpression )
	{
		PsiElement resolve = referenceExpression.resolve();
		if( resolve instanceof TypeScriptImportStatement )
		{
			final Collection<? extends PsiElement> elements = ( (TypeScriptImportStatement) resolve ).findReferencedElements();
			if( elements.size() == 1 )
			{
				resolve = elements.iterator().next();
			}
		}

		return resolve;
	}
}
