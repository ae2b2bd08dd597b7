/*
 * Stub for a call expression that records one boolean, whether the call is a require call, in the
 * base class's flag set. The PSI constructor writes the flag; the stream constructor performs no
 * reads of its own, so the flag can only come back through state the super call restores.
 * isRequireCall reads it back through the layout that getFlagsStructure supplies.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.impl.JSCallExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSCallExpressionStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSCallExpressionStubImpl extends JSPossiblyStoredStubImpl<JSCallExpression> implements JSCallExpressionStub
{

	private final static BooleanStructureElement IS_REQUIRE_CALL_FLAG = new BooleanStructureElement();
	/**
	 * Flag layout with a single slot; the base uses it through getFlagsStructure to place and find
	 * IS_REQUIRE_CALL_FLAG.
	 */
	private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(IS_REQUIRE_CALL_FLAG);

	public JSCallExpressionStubImpl(JSCallExpression element, StubElement parent)
	{
		super(element, parent, JSStubElementTypes.CALL_EXPRESSION);
		writeFlag(IS_REQUIRE_CALL_FLAG, element.isRequireCall());
	}

	public JSCallExpressionStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException
	{
		super(dataStream, parentStub, JSStubElementTypes.CALL_EXPRESSION);
	}

	@Override
	public JSCallExpression createPsi()
	{
		return new JSCallExpressionImpl(this);
	}

	@NotNull
	@Override
	protected FlagsStructure getFlagsStructure()
	{
		return FLAGS_STRUCTURE;
	}

	@Override
	public boolean isRequireCall()
	{
		return readFlag(IS_REQUIRE_CALL_FLAG);
	}
}
