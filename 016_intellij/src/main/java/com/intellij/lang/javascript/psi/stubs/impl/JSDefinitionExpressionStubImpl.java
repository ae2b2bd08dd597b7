/*
 * Stub for a definition expression that stores a serialized type text, optional indexing data, an
 * initializer reference and two flags on top of the qualified-object base. The PSI constructor
 * derives each value from the element, and the stream constructor reads the three stored values in
 * the exact order serialize writes them: type text, indexing data, initializer reference. The
 * getters unwrap the StringRef values, returning null when nothing was stored, and read both
 * booleans from the shared flag set.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSDefinitionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSDefinitionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDefinitionExpressionStubImpl extends JSQualifiedObjectStubBase<JSDefinitionExpression> implements JSDefinitionExpressionStub
{
	@Nullable
	private final StringRef myTypeString;

	private final static BooleanStructureElement TYPE_EXPLICITLY_DECLARED = new BooleanStructureElement();
	private final static BooleanStructureElement IS_DECLARATION = new BooleanStructureElement();

	/**
	 * Nests the base layout so the base class's flags and the two added here share one flag set.
	 */
	private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(
			JSQualifiedObjectStubBase.FLAGS_STRUCTURE,
			TYPE_EXPLICITLY_DECLARED,
			IS_DECLARATION
	);

	@Nullable
	private final JSElementIndexingData myIndexingData;

	@Nullable
	private final StringRef myInitializerReference;

	public JSDefinitionExpressionStubImpl(JSDefinitionExpression clazz, StubElement parent)
	{
		super(clazz, parent, JSStubElementTypes.DEFINITION_EXPRESSION);
		JSType type = clazz.getType();
		// The type is stored as text in the SERIALIZED format; an element with no type stores
		// null.
		myTypeString = type != null ? StringRef.fromString(type.getTypeText(JSType.TypeTextFormat.SERIALIZED)) : null;
		// False whenever there is no type, so a missing type never counts as explicitly declared.
		writeFlag(TYPE_EXPLICITLY_DECLARED, type != null && type.getSource().isExplicitlyDeclared());

		myIndexingData = clazz.getIndexingData();
		myInitializerReference = StringRef.fromString(clazz.getInitializerReference());
		writeFlag(IS_DECLARATION, clazz.isDeclaration());
	}

	public JSDefinitionExpressionStubImpl(StubInputStream dataStream, StubElement parentStub) throws IOException
	{
		super(dataStream, parentStub, JSStubElementTypes.DEFINITION_EXPRESSION);
		// Reads what writeString wrote in serialize; changing the read order here without changing
		// serialize would mix up the fields.
		myTypeString = dataStream.readName();
		myIndexingData = JSElementIndexingDataImpl.deserialize(dataStream, this);
		myInitializerReference = dataStream.readName();
	}

	@Override
	public void serialize(StubOutputStream dataStream) throws IOException
	{
		super.serialize(dataStream);
		// Write order is type text, indexing data, initializer reference, which the stream
		// constructor follows.
		writeString(myTypeString, dataStream);
		JSElementIndexingDataImpl.serialize(myIndexingData, dataStream);
		writeString(myInitializerReference, dataStream);
	}

	@Override
	public void index(IndexSink sink)
	{
		super.index(sink);
		JSElementIndexingDataImpl.index(myIndexingData, this, sink);
	}

	@Override
	public JSDefinitionExpression createPsi()
	{
		return new JSDefinitionExpressionImpl(this);
	}

	@Nullable
	@Override
	public String getTypeString()
	{
		// Null when no type text was stored.
		return myTypeString != null ? myTypeString.getString() : null;
	}

	@Override
	public boolean isTypeExplicitlyDeclared()
	{
		return readFlag(TYPE_EXPLICITLY_DECLARED);
	}

	@Nullable
	@Override
	public JSElementIndexingData getIndexingData()
	{
		return myIndexingData;
	}

	@Nullable
	@Override
	public String getInitializerReference()
	{
		// Null when no initializer reference was stored.
		return myInitializerReference != null ? myInitializerReference.getString() : null;
	}

	@Override
	public boolean isDeclaration()
	{
		return readFlag(IS_DECLARATION);
	}

	@NotNull
	@Override
	protected FlagsStructure getFlagsStructure()
	{
		return FLAGS_STRUCTURE;
	}
}
