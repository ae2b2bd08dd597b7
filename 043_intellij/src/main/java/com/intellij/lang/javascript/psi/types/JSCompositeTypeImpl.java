/*
 * Represents a union of member types, held in an unmodifiable copy of the list or array it was
 * built from. Text joins the members with "|", but code format cannot express a union and writes
 * "*" in ECMA or "any" elsewhere. A candidate is assignable when at least one member accepts it.
 * Another composite is equivalent only when the members match pairwise in the same order. Visitors
 * see each member in turn through acceptChildren.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSCompositeTypeImpl extends JSTypeBaseImpl implements JSType
{
	@NotNull
	private final List<JSType> types;
	public static final int TYPES_NUMBER_LIMIT = 5;

	public JSCompositeTypeImpl(final JSTypeSource source, final JSType... typesArray)
	{
		super(source);
		// The varargs are copied into a new list and wrapped as unmodifiable, so changing the
		// caller's array later does not change this type.
		final List<JSType> list = new ArrayList<>(typesArray.length);
		Collections.addAll(list, typesArray);
		this.types = Collections.unmodifiableList(list);
	}

	public JSCompositeTypeImpl(final JSTypeSource source, final List<JSType> typeList)
	{
		super(source);
		// The caller's list is copied the same way, so later changes to it do not reach this type.
		final List<JSType> list = new ArrayList<>(typeList);
		this.types = Collections.unmodifiableList(list);
	}

	@Override
	@Nullable
	public JSClass resolveClass()
	{
		// A union has no single class to resolve to.
		return null;
	}

	@Override
	@NotNull
	public String getTypeText(final TypeTextFormat format)
	{
		if(format == TypeTextFormat.CODE)
		{
			final String s = isEcma() ? "*" : "any";
			return s;
		}

		final StringBuilder b = new StringBuilder();
		for(JSType t : types)
		{
			// A separator goes before every member except the first, so string and number give
			// "string|number".
			if(b.length() != 0)
			{
				b.append("|/".charAt(0));
			}
			b.append(t.getTypeText(format));
		}
		return b.toString();
	}

	@Override
	public boolean isDirectlyAssignableType(final JSType elementType, @Nullable final ProcessingContext processingContext)
	{
		// The first member that accepts ends the search; for example, string|number accepts number
		// through its second member.
		for(JSType t : types)
		{
			if(t.isDirectlyAssignableType(elementType, processingContext))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isEquivalentTo(final JSType type, final ProcessingContext processingContext)
	{
		if(type instanceof JSCompositeTypeImpl)
		{
			// Members are compared by position, so number|string is not equivalent to
			// string|number.
			final Iterator<JSType> iterator = ((JSCompositeTypeImpl) type).getTypes().iterator();
			for(JSType t : getTypes())
			{
				if(!iterator.hasNext() || !t.isEquivalentTo(iterator.next(), processingContext))
				{
					return false;
				}
			}
			// Members left over in the other union mean the counts differ, so the types are not
			// equivalent.
			return !iterator.hasNext();
		}
		// Any non-composite type is passed to the common equivalence check.
		return JSTypeCastUtil.isEquivalentCommon(this, type, processingContext);
	}

	@NotNull
	public List<JSType> getTypes()
	{
		return types;
	}

	@Override
	public void accept(final JSRecursiveTypeVisitor visitor)
	{
		visitor.visitJSCompositeType(this);
	}

	@Override
	public void acceptChildren(final JSRecursiveTypeVisitor visitor)
	{
		for(JSType t : types)
		{
			t.accept(visitor);
		}
	}
}
