/*
 * Stub for a JavaScript formal parameter that adds optional and rest flags to the variable stub's
 * flags. It is built from a PSI parameter, from a stub stream, or from a name, type and
 * initializer. isRest and isOptional read the flags back through the combined flag structure.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSParameterImpl;
import com.intellij.lang.javascript.psi.stubs.JSParameterStub;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSParameterStubImpl extends JSVariableStubBaseImpl<JSParameter> implements JSParameterStub
{
	private static final BooleanStructureElement IS_OPTIONAL_FLAG = new BooleanStructureElement();
	private static final BooleanStructureElement IS_REST_FLAG = new BooleanStructureElement();
	/**
	 * Combines the variable-stub flag structure with the two parameter flags so that readFlag and
	 * writeFlag cover all of them.
	 */
	static protected final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSVariableStubBaseImpl.FLAGS_STRUCTURE, IS_OPTIONAL_FLAG, IS_REST_FLAG);

	public JSParameterStubImpl(final JSParameter clazz, final StubElement parent, @NotNull final JSStubElementType<?, JSParameter> elementType)
	{
		super(clazz, parent, elementType);
		writeFlag(IS_OPTIONAL_FLAG, clazz.isOptional());
		writeFlag(IS_REST_FLAG, clazz.isRest());
	}

	public JSParameterStubImpl(final StubInputStream dataStream, final StubElement parentStub, @NotNull final IStubElementType elementType) throws IOException
	{
		// Writes no flags itself, unlike the other two constructors.
		super(dataStream, parentStub, elementType);
	}

	public JSParameterStubImpl(String name, boolean isRest, String type, String initial, final StubElement parent)
	{
		// A rest parameter's type is always stored as "Array"; for example, isRest true with type
		// "String" stores "Array".
		super(name, false, isRest ? "Array" : type, initial, null, parent, JSContext.UNKNOWN, JSAttributeList.AccessType.PACKAGE_LOCAL, JSStubElementTypes.FORMAL_PARAMETER);
		// A parameter is optional exactly when it has an initializer: "0" gives true and null
		// gives false.
		writeFlag(IS_OPTIONAL_FLAG, initial != null);
		writeFlag(IS_REST_FLAG, isRest);
	}

	@Override
	public JSParameter createPsi()
	{
		return new JSParameterImpl(this);
	}

	@Override
	public boolean isRest()
	{
		return readFlag(IS_REST_FLAG);
	}

	@Override
	public boolean isOptional()
	{
		return readFlag(IS_OPTIONAL_FLAG);
	}

	@Override
	@NotNull
	protected FlagsStructure getFlagsStructure()
	{
		return FLAGS_STRUCTURE;
	}

}
