/*
 * Stub for a JSDoc comment that holds its generic parameter names, the qualified name of the class
 * it applies to, and a flag set covering tags, a JSContext value and a browser family. The
 * generic-parameter block, a count followed by names, appears in the stream only when
 * HAS_GENERIC_PARAMETERS_FLAG is set, and both serialize and the stream constructor test that flag
 * to stay aligned. The qualified name always follows that block. index records the qualified name
 * in JSGenericsIndex when parameters exist and a name is present; the remaining getters read the
 * flag set.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.EnumStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocCommentImpl;
import com.intellij.lang.javascript.psi.stubs.JSDocCommentStub;
import com.intellij.lang.javascript.psi.stubs.JSGenericsIndex;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.SmartList;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.StringRef;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDocCommentStubImpl extends JSPossiblyStoredStubImpl<JSDocComment> implements JSDocCommentStub
{
	@NotNull
	private final List<String> myGenericParameters;
	// myElementQualifiedName is used as key in JSGenericsIndex
	@Nullable
	private final StringRef myElementQualifiedName;

	private final static BooleanStructureElement HAS_GENERIC_PARAMETERS_FLAG = new BooleanStructureElement();
	private final static BooleanStructureElement IS_INTERFACE_FLAG = new BooleanStructureElement();
	private final static BooleanStructureElement HAS_CONSTRUCTS_TAG_FLAG = new BooleanStructureElement();
	private final static BooleanStructureElement HAS_NAMESPACE_TAG_FLAG = new BooleanStructureElement();
	private final static EnumStructureElement<JSContext> JS_CONTEXT_FLAG = new EnumStructureElement<JSContext>(JSContext.class);
	private final static EnumStructureElement<JSDocComment.BrowserFamily> BROWSER_FAMILY_FLAG =
			new EnumStructureElement<JSDocComment.BrowserFamily>(JSDocComment.BrowserFamily.class);
	private final static BooleanStructureElement IS_CLASS_EXPLICITLY_FLAG = new BooleanStructureElement();
	private final static BooleanStructureElement HAS_ABSTRACT_TAG_FLAG = new BooleanStructureElement();

	/**
	 * Every flag written in the constructor must be listed here, booleans and enums alike, since
	 * this layout is what the base uses to store and read them.
	 */
	private static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(
			HAS_GENERIC_PARAMETERS_FLAG,
			IS_INTERFACE_FLAG,
			HAS_CONSTRUCTS_TAG_FLAG,
			HAS_NAMESPACE_TAG_FLAG,
			JS_CONTEXT_FLAG,
			BROWSER_FAMILY_FLAG,
			IS_CLASS_EXPLICITLY_FLAG,
			HAS_ABSTRACT_TAG_FLAG
	);
	public JSDocCommentStubImpl(JSDocComment psi, StubElement parent)
	{
		super(psi, parent, JSStubElementTypes.DOC_COMMENT);
		myGenericParameters = psi.getGenericParameters();
		myElementQualifiedName = StringRef.fromString(JSDocumentationUtils.findNameOfClassAppliedTo(psi));

		writeFlag(IS_INTERFACE_FLAG, psi.hasInterfaceTag());
		writeFlag(HAS_CONSTRUCTS_TAG_FLAG, psi.hasConstructsTag());
		writeFlag(JS_CONTEXT_FLAG, psi.getJSContext());
		writeFlag(BROWSER_FAMILY_FLAG, psi.getBrowserFamily());
		writeFlag(HAS_NAMESPACE_TAG_FLAG, psi.hasNamespaceTag());
		// Derived from the list so flag and list always agree; for parameters ["T", "U"] the flag
		// is true and serialize writes 2, then T, then U.
		writeFlag(HAS_GENERIC_PARAMETERS_FLAG, !myGenericParameters.isEmpty());
		writeFlag(IS_CLASS_EXPLICITLY_FLAG, psi.isClassExplicitly());
		writeFlag(HAS_ABSTRACT_TAG_FLAG, psi.hasAbstractTag());
	}

	public JSDocCommentStubImpl(StubInputStream dataStream, StubElement parent) throws IOException
	{
		super(dataStream, parent, JSStubElementTypes.DOC_COMMENT);

		// The flag set is available right after the super call, which lets this decide whether a
		// count-and-names block follows in the stream.
		boolean hasGenericParameters = readFlag(HAS_GENERIC_PARAMETERS_FLAG);
		if(hasGenericParameters)
		{
			// The count comes first, then exactly that many names, mirroring serialize.
			int size = DataInputOutputUtil.readINT(dataStream);
			myGenericParameters = new SmartList<String>();
			for(int i = 0; i < size; ++i)
			{
				myGenericParameters.add(dataStream.readName().getString());
			}
		}
		else
		{
			// No block was written, so an immutable empty list stands for no generic parameters.
			myGenericParameters = Collections.emptyList();
		}
		// The qualified name is read after the optional generic block, the same order serialize
		// uses.
		myElementQualifiedName = dataStream.readName();
	}

	@Override
	public void serialize(StubOutputStream dataStream) throws IOException
	{
		super.serialize(dataStream);
		// Tests the flag instead of the list, which matches the stream constructor's test; the
		// constructor keeps the two in agreement.
		if(readFlag(HAS_GENERIC_PARAMETERS_FLAG))
		{
			DataInputOutputUtil.writeINT(dataStream, myGenericParameters.size());
			for(String s : myGenericParameters)
			{
				dataStream.writeName(s);
			}
		}
		writeString(myElementQualifiedName, dataStream);
	}

	@Override
	public JSDocComment createPsi()
	{
		return new JSDocCommentImpl(this, JSStubElementTypes.DOC_COMMENT);
	}

	@Override
	public void index(IndexSink sink)
	{
		super.index(sink);
		// A comment with parameters [T] applied to a class named a.B adds an occurrence under key
		// a.B; with no resolved name nothing is indexed, even when parameters exist.
		if(!myGenericParameters.isEmpty() && myElementQualifiedName != null)
		{
			sink.occurrence(JSGenericsIndex.KEY, myElementQualifiedName.getString());
		}
	}

	@Override
	public boolean hasInterfaceTag()
	{
		return readFlag(IS_INTERFACE_FLAG);
	}

	@Override
	public boolean hasConstructsTag()
	{
		return readFlag(HAS_CONSTRUCTS_TAG_FLAG);
	}

	@NotNull
	@Override
	protected FlagsStructure getFlagsStructure()
	{
		return FLAGS_STRUCTURE;
	}

	@NotNull
	@Override
	public JSContext getJSContext()
	{
		// The enum value is decoded from the flag set with the JSContext layout element, so it
		// must be read with the same element that wrote it.
		JSContext context = readFlag(JS_CONTEXT_FLAG);
		return context;
	}

	@NotNull
	@Override
	public JSDocComment.BrowserFamily getBrowserFamily()
	{
		JSDocComment.BrowserFamily family = readFlag(BROWSER_FAMILY_FLAG);
		return family;
	}

	@NotNull
	@Override
	public List<String> getGenericParameters()
	{
		return myGenericParameters;
	}

	@Override
	public boolean hasNamespaceTag()
	{
		return readFlag(HAS_NAMESPACE_TAG_FLAG);
	}

	@Override
	public boolean isClassExplicitly()
	{
		return readFlag(IS_CLASS_EXPLICITLY_FLAG);
	}

	@Override
	public boolean hasAbstractTag()
	{
		return readFlag(HAS_ABSTRACT_TAG_FLAG);
	}
}
