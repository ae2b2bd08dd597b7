/*
 * A type standing for a referenced name. It serializes as "#ref" followed by the name, shows the
 * any type's text in every other format, accepts any type as assignable and is equivalent only to
 * an object it equals.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReferenceType extends JSSimpleTypeBaseImpl implements JSCodeBasedType
{
	@NotNull
	private final String myReferencedName;

	public JSReferenceType(@NotNull String referencedName, @NotNull JSTypeSource source)
	{
		super(source);
		myReferencedName = referencedName;
	}

	@NotNull
	public String getReferencedName()
	{
		return myReferencedName;
	}

	@Override
	@NotNull
	public String getTypeText(TypeTextFormat format)
	{
		if(format == TypeTextFormat.SERIALIZED)
		{
			return "#ref" + myReferencedName;
		}

		return JSAnyType.get(getScope(), false).getTypeText(format);
	}

	@Override
	@NotNull
	public String getTypeId()
	{
		// Built from hashCode, so two instances get the same id only when their hash codes match.
		// The recursion guard uses this id as its key.
		return "#referenced#" + hashCode();
	}

	@Override
	@NotNull
	protected JSType copyWithNewSource(@NotNull JSTypeSource newSource)
	{
		return new JSReferenceType(myReferencedName, newSource);
	}

	@Override
	protected boolean isEquivalentToImpl(@NotNull JSType otherType, ProcessingContext context, boolean strict)
	{
		return equals(otherType);
	}


	@Override
	protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementJSType, @Nullable ProcessingContext context)
	{
		// Any element type counts as directly assignable here.
		return true;
	}
}
