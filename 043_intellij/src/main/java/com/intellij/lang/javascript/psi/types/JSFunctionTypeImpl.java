/*
 * Builds a function type step by step from a parameter list and optional this, new and return
 * types, filled through addParameter and the setters or by buildFromJSFunction. RESOLVED format
 * always gives "Function", and so does ECMA code format. Code format elsewhere gives a
 * TypeScript-style signature with parameters named p1, p2 and so on, and no keyword, this or new.
 * Other formats write "function(this:T, new:U, A, ...[B]): R". Assignability checks this, new and
 * return only where both sides have them, then decides on the parameter lists. It also accepts
 * records with a matching non-construct call signature, named types that inherit Function or whose
 * class forms a matching record, and the primitive Function type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveFunctionType;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFunctionTypeImpl extends JSTypeBaseImpl implements JSType
{
	/**
	 * Parameters in declaration order; addParameter stores ANY in place of null, so entries are
	 * not null when added that way.
	 */
	@NotNull
	private List<JSType> myParameters = new ArrayList<>();
	/**
	 * A null this, new or return type means "not specified": it is left out of the text and
	 * skipped in comparisons.
	 */
	private JSType myThisType;
	private JSType myNewType;
	private JSType myReturnType;

	public JSFunctionTypeImpl(final JSTypeSource source)
	{
		super(source);
	}

	@NotNull
	@Override
	public String getTypeText(final TypeTextFormat format)
	{
		// The public form always starts with the "function" keyword unless TypeScript code format
		// suppresses it.
		return getTypeText(format, true);
	}

	@NotNull
	String getTypeText(final TypeTextFormat format, final boolean appendKeyword)
	{
		boolean buildAsTypeScriptFunction = false;
		if(format == TypeTextFormat.CODE)
		{
			if(isEcma())
			{
				return "Function";
			}
			// In TypeScript code form, parameter types A and B with return R give "(p1:A, p2:B):
			// R".
			buildAsTypeScriptFunction = true;
		}
		if(format == TypeTextFormat.RESOLVED)
		{
			return "Function";
		}
		final StringBuilder builder = new StringBuilder();
		if(appendKeyword && !buildAsTypeScriptFunction)
		{
			builder.append("function");
		}
		builder.append("(");

		String prefix = "";
		if(myThisType != null && !buildAsTypeScriptFunction)
		{
			builder.append("this:");
			// Unions are put in brackets so their "|" is not read as part of the surrounding
			// signature, for example "this:(A|B)".
			if(myThisType instanceof JSCompositeTypeImpl)
			{
				builder.append('(');
			}
			builder.append(myThisType.getTypeText(format));
			if(myThisType instanceof JSCompositeTypeImpl)
			{
				builder.append(')');
			}
			// The prefix becomes ", " after the first item, so commas appear only between entries.
			prefix = ", ";
		}
		if(myNewType != null && !buildAsTypeScriptFunction)
		{
			builder.append(prefix);
			builder.append("new:");
			if(myNewType instanceof JSCompositeTypeImpl)
			{
				builder.append('(');
			}
			builder.append(myNewType.getTypeText(format));
			if(myNewType instanceof JSCompositeTypeImpl)
			{
				builder.append(')');
			}
			prefix = ", ";
		}
		// The counter starts at 1 and names parameters p1, p2 in the TypeScript form.
		int pIndex = 1;
		for(JSType parameter : myParameters)
		{
			builder.append(prefix);
			if(buildAsTypeScriptFunction)
			{
				builder.append("p").append(String.valueOf(pIndex++)).append(":");
			}
			// A rest parameter is printed from its element type, so a rest of B appears as
			// "...[B]".
			if(parameter instanceof JSRestTypeImpl)
			{
				builder.append("...[");
				builder.append(((JSRestTypeImpl) parameter).getType().getTypeText(format));
				builder.append("]");

			}
			else
			{
				if(parameter instanceof JSCompositeTypeImpl)
				{
					builder.append('(');
				}
				builder.append(parameter.getTypeText(format));
				if(parameter instanceof JSCompositeTypeImpl)
				{
					builder.append(')');
				}
			}
			prefix = ", ";
		}
		builder.append(")");
		if(myReturnType != null)
		{
			builder.append(": ");
			if(myReturnType instanceof JSCompositeTypeImpl)
			{
				builder.append('(');
			}
			builder.append(myReturnType.getTypeText(format));
			if(myReturnType instanceof JSCompositeTypeImpl)
			{
				builder.append(')');
			}
		}
		return builder.toString();
	}

	@Override
	public JSClass resolveClass()
	{
		return null;
	}

	@Override
	public boolean isDirectlyAssignableType(final JSType elementType, @Nullable final ProcessingContext processingContext)
	{
		if(elementType instanceof JSFunctionTypeImpl)
		{
			final JSFunctionTypeImpl functionType = (JSFunctionTypeImpl) elementType;
			// A this type missing on either side sets no limit; new and return types below follow
			// the same rule.
			if(myThisType != null && functionType.myThisType != null)
			{
				if(!myThisType.isDirectlyAssignableType(functionType.myThisType, processingContext))
				{
					return false;
				}
			}
			if(myNewType != null && functionType.myNewType != null)
			{
				if(!myNewType.isDirectlyAssignableType(functionType.myNewType, processingContext))
				{
					return false;
				}
			}
			if(myReturnType != null && functionType.myReturnType != null)
			{
				if(!myReturnType.isDirectlyAssignableType(functionType.myReturnType, processingContext))
				{
					return false;
				}
			}
			// Once this, new and return pass, the parameter lists decide, with the candidate's
			// list passed first; the last flag is true outside TypeScript.
			return JSTypeUtils.areArgumentsAssignable(functionType.myParameters, myParameters, processingContext, true, !isTypeScript());
		}
		if(elementType instanceof JSRecordTypeImpl)
		{
			final JSRecordTypeImpl recordType = (JSRecordTypeImpl) elementType;
			for(JSRecordTypeImpl.TypeMember m : recordType.getTypeMembers())
			{
				// A record is accepted if any call signature without hasNew has a function type
				// that this type accepts in turn.
				if(m instanceof JSRecordTypeImpl.CallSignature && !((JSRecordTypeImpl.CallSignature) m).hasNew && isDirectlyAssignableType(((JSRecordTypeImpl.CallSignature) m).functionType, processingContext))
				{
					return true;
				}
			}
			return false;
		}

		if(elementType instanceof JSTypeImpl)
		{
			// A named type that inherits Function is accepted without comparing signatures.
			if(((JSTypeImpl) elementType).inheritsFunction())
			{
				return true;
			}

			final JSClass aClass = elementType.resolveClass();
			if(aClass != null)
			{
				// Otherwise the resolved class is turned into a type and checked again, which
				// normally reaches the record branch above.
				JSType recordTypeFromClass = TypeScriptTypeParser.buildTypeFromClass(aClass);
				return isDirectlyAssignableType(recordTypeFromClass, processingContext);
			}
		}
		else if(elementType instanceof JSPrimitiveFunctionType)
		{
			return true;
		}

		// Everything else, including named types with no resolvable class, goes to the common
		// assignability check.
		return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, elementType, processingContext).isAssignable();
	}

	@Override
	public boolean isEquivalentTo(final JSType type, final ProcessingContext processingContext)
	{
		if(type instanceof JSFunctionTypeImpl)
		{
			final JSFunctionTypeImpl functionType = (JSFunctionTypeImpl) type;
			// Only this side's this, new and return types are checked, so a null here matches
			// anything on the other side.
			if(myThisType != null && !myThisType.isEquivalentTo(functionType.getThisType(), processingContext))
			{
				return false;
			}
			if(myNewType != null && !myNewType.isEquivalentTo(functionType.getNewType(), processingContext))
			{
				return false;
			}
			if(myReturnType != null && !myReturnType.isEquivalentTo(functionType.getReturnType(), processingContext))
			{
				return false;
			}
			// Parameters are compared by position and the counts must match, as in the composite
			// type.
			final Iterator<JSType> iterator = functionType.getParameters().iterator();
			for(JSType t : getParameters())
			{
				if(!iterator.hasNext() || !t.isEquivalentTo(iterator.next(), processingContext))
				{
					return false;
				}
			}
			return !iterator.hasNext();
		}

		return JSTypeCastUtil.isEquivalentCommon(this, type, processingContext);
	}

	void addParameter(@Nullable final JSType parameterType)
	{
		// A null parameter type becomes ANY, so the parameter still counts toward the arity.
		myParameters.add(parameterType != null ? parameterType : JSType.ANY);
	}

	@NotNull
	public List<JSType> getParameters()
	{
		// Returns the live list that addParameter appends to.
		return myParameters;
	}

	@Nullable
	public JSType getThisType()
	{
		return myThisType;
	}

	@Nullable
	public JSType getNewType()
	{
		return myNewType;
	}

	@Nullable
	public JSType getReturnType()
	{
		return myReturnType;
	}

	public void setThisType(final JSType type)
	{
		this.myThisType = type;
	}

	public void setNewType(final JSType type)
	{
		this.myNewType = type;
	}

	public void setReturnType(final JSType returnType)
	{
		this.myReturnType = returnType;
	}

	@Override
	public void accept(final JSRecursiveTypeVisitor visitor)
	{
		visitor.visitJSFunctionType(this);
	}

	@Override
	public void acceptChildren(final JSRecursiveTypeVisitor visitor)
	{
		// Children are visited in order: new, then return, then this, then each parameter.
		if(myNewType != null)
		{
			myNewType.accept(visitor);
		}
		if(myReturnType != null)
		{
			myReturnType.accept(visitor);
		}
		if(myThisType != null)
		{
			myThisType.accept(visitor);
		}
		for(JSType parameter : myParameters)
		{
			parameter.accept(visitor);
		}
	}

	@NotNull
	public static JSFunctionTypeImpl buildFromJSFunction(final JSFunction function, final JSTypeSource source)
	{
		final JSFunctionTypeImpl functionType = new JSFunctionTypeImpl(source);
		final JSType returnType = function.getReturnType();
		// NO_TYPE leaves the return type null, so no ": R" suffix is printed.
		if(returnType != JSType.NO_TYPE)
		{
			functionType.setReturnType(returnType);
		}
		for(JSParameter parameter : function.getParameters())
		{
			final JSType type = parameter.getType();
			// A parameter with no type becomes ANY, so the parameter count always equals the
			// function's declared parameters.
			functionType.addParameter(type == NO_TYPE ? ANY : type);

		}
		return functionType;
	}
}
