/*
 * Supplies TypeScript smart completion by offering unqualified-reference variants first and
 * falling back to the JavaScript contributor otherwise.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.lang.javascript.completion.JSSmartCompletionContributor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptSmartCompletionContributor extends JSSmartCompletionContributor
{
	@Override
	@Nullable
	public List<?> getSmartCompletionVariants(@NotNull JSReferenceExpression location)
	{
		// Only bare references outside a strict type position take this path; an empty result also
		// falls through to the superclass.
		if(location.getQualifier() == null && !JSResolveUtil.isExprInStrictTypeContext(location))
		{

			List<Object> added = addVariantsForUnqualifiedReference(location);
			if(!added.isEmpty())
			{
				return added;
			}
		}
		return super.getSmartCompletionVariants(location);
	}

	@Override
	protected boolean needToQualify(int qualifiedStaticVariantsStart, int i)
	{
		// Ignores both arguments, so every static variant gets qualified.
		return true;
	}
}
