/*
 * Models an array type by holding its element type, which falls back to ANY when none is given.
 * Text is the element text followed by "[]", except ECMA code format, which prints plain "Array".
 * When the other side is another array, a rest type, or a single-argument generic over the
 * primitive array type, assignability compares element types only. Every other type is checked
 * against the named "Array" instance type. Equivalence needs another array whose element type is
 * equivalent.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSArrayTypeImpl extends JSTypeBaseImpl implements JSType
{
	/**
	 * Element type; it is never null because the constructor puts ANY in place of a null argument.
	 */
	@NotNull
	private JSType myType;

	public JSArrayTypeImpl(final JSType type, final JSTypeSource typeSource)
	{
		super(typeSource);
		// A null type gives an array of ANY, so every method here can call myType without a null
		// check.
		myType = type != null ? type : JSType.ANY;
	}

	@Override
	public void acceptChildren(final JSRecursiveTypeVisitor visitor)
	{
		myType.accept(visitor);
	}

	@NotNull
	@Override
	public String getTypeText(final TypeTextFormat format)
	{
		// In ECMA code the element type is dropped and only the bare "Array" name is written.
		if(format == TypeTextFormat.CODE && isEcma())
		{
			return "Array";
		}
		return myType.getTypeText(format) + "[]";
	}

	@Override
	@Nullable
	public JSClass resolveClass()
	{
		// Only TypeScript and ECMA sources resolve to a class; any other dialect returns null.
		if(!isTypeScript() && !isEcma())
		{
			return null;
		}
		final PsiElement clazz = JSResolveUtil.findType("Array", getScope(), true);
		return clazz instanceof JSClass ? (JSClass) clazz : null;
	}

	@Override
	public boolean isDirectlyAssignableType(final JSType elementType, @Nullable final ProcessingContext processingContext)
	{
		// optimization
		if(elementType instanceof JSArrayTypeImpl)
		{
			// For example, string[] accepts another array exactly when string accepts that array's
			// element type.
			return myType.isDirectlyAssignableType(((JSArrayTypeImpl) elementType).getType(), processingContext);
		}
		// optimization for ... [p1, p1]
		if(elementType instanceof JSRestTypeImpl)
		{
			return myType.isDirectlyAssignableType(((JSRestTypeImpl) elementType).getType(), processingContext);
		}
		// optimization circa Array<xxx>
		if(elementType instanceof JSGenericTypeImpl)
		{
			JSGenericTypeImpl t = (JSGenericTypeImpl) elementType;
			// Array<number> has one argument, so number is compared with this element type; other
			// generics return false without the general check.
			if(t.getType() instanceof JSPrimitiveArrayType && t.getArguments().size() == 1)
			{
				return myType.isDirectlyAssignableType(t.getArguments().get(0), processingContext);
			}
			return false;
		}
		// The fallback compares the whole "Array" type with the candidate, so this element type
		// plays no part there.
		final JSType arrayType = JSSpecialNamedTypeImpl.getSpecialNamedType("Array", getSource(), JSNamedType.StaticOrInstance.INSTANCE);
		return JSTypeCastUtil.isDirectlyAssignableTypeCommon(arrayType, elementType, processingContext).isAssignable();
	}

	@Override
	public boolean isEquivalentTo(@Nullable final JSType type, @Nullable final ProcessingContext processingContext)
	{
		return type instanceof JSArrayTypeImpl && myType.isEquivalentTo(((JSArrayTypeImpl) type).getType(), processingContext);
	}

	@NotNull
	public JSType getType()
	{
		return myType;
	}
}
