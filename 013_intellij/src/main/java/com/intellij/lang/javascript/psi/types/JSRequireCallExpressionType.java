/*
 * The type of a require call on a named module. It serializes as "#req" followed by the module and
 * '^', shows the any type's text in every other format and accepts any type as assignable. It is
 * equivalent only to an instance of exactly this class with the same serialized text.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRequireCallExpressionType extends JSSimpleTypeBaseImpl
{
	@NotNull
	private final String myReferencedModule;

	public JSRequireCallExpressionType(@NotNull String referencedModule, @NotNull JSTypeSource source)
	{
		super(source);
		myReferencedModule = referencedModule;
	}

	@Override
	@NotNull
	public String getTypeText(TypeTextFormat format)
	{
		if(format == TypeTextFormat.SERIALIZED)
		{
			return "#req" + myReferencedModule + '^';
		}

		return JSAnyType.get(getScope(), false).getTypeText(format);
	}

	@Override
	@NotNull
	public String getTypeId()
	{
		return "#requirecall#" + hashCode();
	}

	@Override
	protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementJSType, @Nullable ProcessingContext context)
	{
		return true;
	}

	@Override
	public boolean isEquivalentToImpl(@NotNull JSType otherType, @Nullable ProcessingContext context, boolean strict)
	{
		// This compares exact classes, so an instance of a subclass is never equivalent to one of
		// this class.
		if(otherType.getClass() != getClass())
		{
			return false;
		}

		// Example: module "fs" serializes as "#reqfs^", so two require types of "fs" are
		// equivalent.
		return getTypeText(TypeTextFormat.SERIALIZED).equals(otherType.getTypeText(TypeTextFormat.SERIALIZED));
	}

	@NotNull
	public String getReferencedModule()
	{
		return myReferencedModule;
	}

	@Override
	@NotNull
	protected JSRequireCallExpressionType copyWithNewSource(@NotNull JSTypeSource newSource)
	{
		return new JSRequireCallExpressionType(getReferencedModule(), newSource);
	}
}
