/*
 * Wraps one type with a set of decorations: nullable, not-null and optional. The wrapped type is
 * not set by the source-only constructor and must be supplied through setType before text,
 * resolve, assignability or visiting use it. The copy constructor clones the decoration set but
 * shares the wrapped type. Text adds "!" or "?" in front, brackets around unions and function
 * types after such a prefix, and "=" after an optional type; code format shows only the wrapped
 * type. Assignability lets optional accept undefined and makes not-null refuse null or nullable
 * values, then passes the rest to the wrapped type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDecoratedTypeImpl extends JSTypeBaseImpl implements JSType
{
	public static enum TypeDecoration
	{
		NULLABLE, NOTNULL, OPTIONAL
	}

	/**
	 * Wrapped type; it stays null after the source-only constructor until setType is called.
	 */
	private JSType myType;

	@NotNull
	private EnumSet<TypeDecoration> myDecorations;

	public JSDecoratedTypeImpl(final JSTypeSource source)
	{
		super(source);
		myDecorations = EnumSet.noneOf(TypeDecoration.class);
	}

	public JSDecoratedTypeImpl(final JSDecoratedTypeImpl other)
	{
		super(other.getSource());
		// The set is cloned, so changing the copy's decorations leaves the original alone, while
		// the wrapped type object is shared.
		myDecorations = other.getDecorations().clone();
		myType = other.myType;
	}

	@NotNull
	@Override
	public String getTypeText(final TypeTextFormat format)
	{
		// Code format ignores every decoration.
		if(format == TypeTextFormat.CODE)
		{
			return myType.getTypeText(format);
		}
		final StringBuilder builder = new StringBuilder();
		if(myDecorations.contains(TypeDecoration.NOTNULL))
		{
			builder.append("!");
		}
		if(myDecorations.contains(TypeDecoration.NULLABLE))
		{
			builder.append("?");
		}
		// Brackets are added only after a "!" or "?" and around a union or function type, for
		// example "?(string|number)" but "?string"; an optional-only union prints
		// "string|number=".
		final boolean intBrackets = (myDecorations.contains(TypeDecoration.NOTNULL) || myDecorations.contains(TypeDecoration.NULLABLE)) &&
				(myType instanceof JSCompositeTypeImpl || myType instanceof JSFunctionTypeImpl);
		if(intBrackets)
		{
			builder.append("(");
		}
		builder.append(myType.getTypeText(format));
		if(intBrackets)
		{
			builder.append(")");
		}
		if(myDecorations.contains(TypeDecoration.OPTIONAL))
		{
			builder.append("=");
		}
		return builder.toString();
	}

	@Override
	public JSClass resolveClass()
	{
		// The class is looked up by the wrapped type's resolved text in this type's scope; results
		// that are not classes give null.
		final String typeText = myType.getResolvedTypeText();
		final PsiElement clazz = JSResolveUtil.findType(typeText, getScope(), true);
		return clazz instanceof JSClass ? (JSClass) clazz : null;
	}

	@Override
	public boolean isDirectlyAssignableType(final JSType elementType, @Nullable final ProcessingContext processingContext)
	{
		// An optional type accepts undefined before the wrapped type is consulted.
		if(myDecorations.contains(TypeDecoration.OPTIONAL) && elementType instanceof JSUndefinedType)
		{
			return true;
		}
		// Not-null refuses the null type and any decorated type marked nullable, so "!Object"
		// rejects "?Object"; other candidates fall through to the wrapped type.
		if(myDecorations.contains(TypeDecoration.NOTNULL) &&
				(elementType instanceof JSNullType ||
						(elementType instanceof JSDecoratedTypeImpl && ((JSDecoratedTypeImpl) elementType).myDecorations.contains(TypeDecoration.NULLABLE))))
		{
			return false;
		}
		return myType.isDirectlyAssignableType(elementType, processingContext);
	}

	@Override
	public boolean isEquivalentTo(final JSType type, final ProcessingContext processingContext)
	{
		if(type instanceof JSDecoratedTypeImpl)
		{
			final JSDecoratedTypeImpl nullableType = (JSDecoratedTypeImpl) type;
			// The decoration sets must be equal, so "?string" and "string=" differ even though
			// they wrap the same type.
			return myDecorations.equals(nullableType.getDecorations()) && myType.isEquivalentTo(nullableType.getType(), processingContext);
		}
		return JSTypeCastUtil.isEquivalentCommon(this, type, processingContext);
	}

	@NotNull
	public EnumSet<TypeDecoration> getDecorations()
	{
		// Returns the live set, so a caller that adds to it changes this type's decorations.
		return myDecorations;
	}

	public void setType(final JSType type)
	{
		// The assertion stops the type from wrapping itself, which would make text building and
		// visiting call back into this same object.
		assert type != this;
		myType = type;
	}

	public JSType getType()
	{
		return myType;
	}

	@Override
	public void accept(final JSRecursiveTypeVisitor visitor)
	{
		visitor.visitJSDecoratedType(this);
	}

	@Override
	public void acceptChildren(final JSRecursiveTypeVisitor visitor)
	{
		myType.accept(visitor);
	}
}
