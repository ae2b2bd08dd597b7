/*
 * Serves as the file-level stub element type for a JavaScript-family language. It picks which
 * files get stubs, hands stub reading and writing to a file stub serializer, and ties the stub
 * version to the entry index version. It also builds the stub tree while pruning subtrees that
 * hold no declarations; types made by create are kept per language in a shared concurrent map.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSEntryIndex;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileStubImpl;
import com.intellij.lang.javascript.stubs.serializers.JSFileStubSerializer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.StubBuilder;
import com.intellij.psi.stubs.DefaultStubBuilder;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IStubFileElementType;

import org.jetbrains.annotations.NotNull;

public class JSFileElementType extends IStubFileElementType
{
	private static final int BASE_VERSION = 49;

	/** A new file element type of the language (each call makes another). */
	public static JSFileElementType create(Language language)
	{
		// A later call for the same language replaces the earlier entry, so getAll holds only the
		// last type made for each language.
		JSFileElementType type = new JSFileElementType(language);
		ALL.put(language, type);
		return type;
	}

	private static final java.util.Map<Language, JSFileElementType> ALL = new java.util.concurrent.ConcurrentHashMap<>();

	/** The file element types made by create, by language. */
	public static java.util.Map<Language, JSFileElementType> getAll()
	{
		return java.util.Collections.unmodifiableMap(ALL);
	}

	public JSFileElementType(Language javascript)
	{
		super(javascript);
	}

	@NotNull
	public String getExternalId()
	{
		// Prefixing the language keeps ids apart for types whose string forms match but whose
		// languages differ.
		return getLanguage() + ":" + this.toString();
	}

	/** Writing and reading the file's stub is handed on to the file stub serializer of this type. */
	private final JSFileStubSerializer mySerializer = new JSFileStubSerializer(this);

	public void serialize(@NotNull JSFileStubImpl stub, @NotNull StubOutputStream dataStream)
	{
		mySerializer.serialize(stub, dataStream);
	}

	@NotNull
	public JSFileStubImpl deserialize(@NotNull StubInputStream dataStream, StubElement parentStub)
	{
		return mySerializer.deserialize(dataStream, parentStub);
	}

	@Override
	public boolean shouldBuildStubFor(VirtualFile file)
	{
		// Stubs are built only for files accepted by the entry index's filter.
		return JSEntryIndex.ourIndexedFilesFilter.acceptInput(file);
	}

	@Override
	public int getStubVersion()
	{
		return getVersion();
	}

	public static int getVersion()
	{
		// Any change to the entry index version shifts the stub version; an index version of 3,
		// for example, gives 49 + 3 = 52.
		return BASE_VERSION + JSEntryIndex.getVersionStatic();
	}

	@Override
	public StubBuilder getBuilder()
	{
		return new DefaultStubBuilder()
		{
			@Override
			public StubElement buildStubTree(@NotNull PsiFile file)
			{
				// The root stub comes from createStubForFile, and the tree is then built from the
				// file's AST node beneath it under the skip rules below.
				return buildStubTreeFor(file.getNode(), createStubForFile(file));
			}

			@Override
			public boolean skipChildProcessingWhenBuildingStubs(@NotNull ASTNode parent, @NotNull ASTNode child)
			{
				IElementType parentType = parent.getElementType();
				IElementType childType = child.getElementType();

				// Whitespace and doc comments are pruned under any parent before the
				// parent-specific rules are checked.
				if(childType == JSTokenTypes.WHITE_SPACE || childType == JSTokenTypes.DOC_COMMENT)
				{
					return true;
				}

				if(parentType instanceof JSFileElementType)
				{
					if(childType == JSElementTypes.EXPRESSION_STATEMENT)
					{
						return true;
					}
					else if(JSTokenTypes.COMMENTS.contains(childType))
					{
						return true;
					}
				}
				else if(JSElementTypes.FUNCTION_DECLARATIONS.contains(parentType) || JSElementTypes.FUNCTION_EXPRESSIONS.contains(parentType))
				{
					// Inside a function only the parameter list and the attribute list are walked,
					// so the body adds no stubs.
					return childType != JSStubElementTypes.PARAMETER_LIST && childType != JSStubElementTypes.ATTRIBUTE_LIST;
				}
				else if(parentType == JSStubElementTypes.VARIABLE)
				{
					// we dont need variable scope it`s declaration
					return true;
				}
				else if(parentType == JSStubElementTypes.VAR_STATEMENT)
				{
					// A var statement keeps only its variables and attribute list, and each
					// variable's own children are then skipped by the rule above.
					return childType != JSStubElementTypes.VARIABLE && childType != JSStubElementTypes.ATTRIBUTE_LIST;
				}

				return false;
			}
		};
	}
}
