/*
 * Resolves one segment of an AMD module path to files, extending the JS module reference with a
 * stored new-file template name and a caller-chosen softness flag. The inherited resolve runs
 * first. Only when it adds nothing for a directory does this class fall back to matching child
 * files by their name without extension. Completion entries for candidates are built through
 * JSCompletionUtil.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.javascript.JSModuleReference;
import com.intellij.lang.javascript.completion.JSCompletionUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class JSAmdModuleReference extends JSModuleReference
{
	/**
	 * Held only to be returned by getNewFileTemplateName.
	 */
	private final String myNewFileTemplateName;
	/**
	 * Returned by isSoft; a soft reference that fails to resolve is not reported as an error.
	 */
	private final boolean myIsSoft;

	public JSAmdModuleReference(final String text,
								final int index,
								final TextRange range,
								final FileReferenceSet fileReferenceSet,
								final String newFileTemplateName,
								final boolean isSoft,
								final String[] implicitExtensions)
	{
		super(text, index, range, fileReferenceSet, implicitExtensions);
		myNewFileTemplateName = newFileTemplateName;
		myIsSoft = isSoft;
	}

	/**
	 * Same as the other constructor, except that no implicit extensions are passed to the
	 * superclass.
	 */
	public JSAmdModuleReference(final String text,
								final int index,
								final TextRange range,
								final FileReferenceSet fileReferenceSet,
								final String newFileTemplateName,
								final boolean isSoft)
	{
		super(text, index, range, fileReferenceSet);
		myNewFileTemplateName = newFileTemplateName;
		myIsSoft = isSoft;
	}

	public String getNewFileTemplateName()
	{
		return myNewFileTemplateName;
	}

	@Override
	public boolean isSoft()
	{
		return myIsSoft;
	}

	/**
	 * When the default resolve finds nothing in a directory, looks for a child file
	 * whose name without extension equals the module name.
	 */
	@Override
	protected void innerResolveInContext(@NotNull final String s,
										 @NotNull final PsiFileSystemItem psiFileSystemItem,
										 final Collection<ResolveResult> resolveResults,
										 final boolean incompleteCode)
	{
		// The result count before the inherited resolve shows whether that resolve added anything.
		final int size = resolveResults.size();
		super.innerResolveInContext(s, psiFileSystemItem, resolveResults, incompleteCode);
		if(resolveResults.size() == size && psiFileSystemItem instanceof PsiDirectory)
		{
			// An invalid directory is left alone rather than having its children read.
			if(!psiFileSystemItem.isValid())
			{
				return;
			}
			for(PsiElement psiElement : psiFileSystemItem.getChildren())
			{
				if(psiElement instanceof PsiFile)
				{
					String name = ((PsiFile) psiElement).getName();
					final int pos = name.lastIndexOf('.');
					// Only the last extension is cut, so main.min.js becomes main.min and does not
					// match the module main. pos > 0 keeps a dot-leading name such as .config
					// whole.
					name = pos > 0 ? name.substring(0, pos) : name;
					if(s.equals(name))
					{
						resolveResults.add(new PsiElementResolveResult(psiElement));
						// Stops at the first match in child order; subdirectories are never
						// matched.
						return;
					}
				}
			}
		}
	}

	protected Object createLookupItem(final PsiElement candidate)
	{
		return JSCompletionUtil.createLookupElementForJSModule(candidate);
	}
}
