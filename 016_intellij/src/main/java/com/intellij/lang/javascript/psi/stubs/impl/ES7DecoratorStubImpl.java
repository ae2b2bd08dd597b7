/*
 * Stub for a decorator node that carries optional indexing data on top of the named-object base
 * data. The PSI constructor copies the data from the element, while the stream constructor reads
 * it right after the base fields, matching serialize, which writes it after super.serialize. index
 * adds the indexing-data entries after the base entries, and createPsi wraps the stub in a
 * decorator PSI element.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.psi.ecma6.ES7Decorator;
import com.intellij.lang.javascript.psi.stubs.ES7DecoratorStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.typescript.psi.impl.ES7DecoratorImpl;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class ES7DecoratorStubImpl extends JSNamedObjectStubBase<ES7Decorator> implements ES7DecoratorStub
{
	@Nullable
	private final JSElementIndexingData myIndexingData;

	public ES7DecoratorStubImpl(ES7Decorator clazz, StubElement parent)
	{
		super(clazz, parent, JSStubElementTypes.ES7_DECORATOR);
		myIndexingData = clazz.getIndexingData();
	}

	public ES7DecoratorStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException
	{
		super(dataStream, parentStub, JSStubElementTypes.ES7_DECORATOR);
		// Must be read at the same stream position where serialize writes it, directly after the
		// base fields.
		myIndexingData = JSElementIndexingDataImpl.deserialize(dataStream, this);
	}

	@Override
	public ES7Decorator createPsi()
	{
		return new ES7DecoratorImpl(this);
	}

	@Nullable
	@Override
	public JSElementIndexingData getIndexingData()
	{
		return myIndexingData;
	}

	@Override
	public void serialize(StubOutputStream dataStream) throws IOException
	{
		super.serialize(dataStream);
		JSElementIndexingDataImpl.serialize(myIndexingData, dataStream);
	}

	@Override
	public void index(IndexSink sink)
	{
		super.index(sink);
		JSElementIndexingDataImpl.index(myIndexingData, this, sink);
	}
}
