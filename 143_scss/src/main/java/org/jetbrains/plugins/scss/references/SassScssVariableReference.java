/*
 * Resolves a Sass or SCSS variable usage to its declarations. multiResolve first handles a
 * variable that is itself a declaration's name. It then scans the variables index by name,
 * skipping the enclosing declaration and declarations inside the same include, and sorts visible
 * matches by whether their file is imported. Imported matches are preferred, and in complete code
 * an override filter may narrow several of them to one.
 */
package org.jetbrains.plugins.scss.references;

import com.google.common.collect.Lists;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.scss.SASSSCSSLangUtil;
import org.jetbrains.plugins.scss.psi.SassScssInclude;
import org.jetbrains.plugins.scss.psi.SassScssVariableDeclaration;
import org.jetbrains.plugins.scss.psi.SassScssVariableImpl;
import org.jetbrains.plugins.scss.psi.stubs.ScssVariablesIndex;

public class SassScssVariableReference extends PsiPolyVariantReferenceBase<SassScssVariableImpl> {
	public SassScssVariableReference(final SassScssVariableImpl variable) {
		super(variable);
	}

	@NotNull
	public ResolveResult[] multiResolve(boolean incompleteCode) {
		final String variableName = myElement.getName();
		SassScssVariableDeclaration originalParentDeclaration = getParentVariableDeclaration();
		// A variable sitting directly in a declaration is that declaration's own name, so it
		// resolves only to the declaration.
		if (originalParentDeclaration != null && myElement.getParent() instanceof SassScssVariableDeclaration) {
			return new ResolveResult[]{new PsiElementResolveResult(originalParentDeclaration, true)};
		}
		final Collection<ResolveResult> result = Lists.newLinkedList();
		final Collection<ResolveResult> resultResolvedByNameOnly = Lists.newLinkedList();
		Collection<VirtualFile> importedFiles = CssUtil.getImportedFiles(myElement.getContainingFile(), myElement, false);
		final SassScssInclude parentInclude = PsiTreeUtil.getParentOfType(myElement, SassScssInclude.class);
		GlobalSearchScope scope = CssUtil.getCompletionAndResolvingScopeForElement(myElement);
		ScssVariablesIndex.process(variableName, myElement.getProject(), scope, element -> {
			SassScssVariableDeclaration declaration = (SassScssVariableDeclaration) element;
			// Skipping the enclosing declaration keeps a usage in its own initializer, as in $a:
			// $a + 1, from resolving to that same declaration.
			if (originalParentDeclaration == declaration) {
				return true;
			}
			// Declarations nested in the same include as the usage are skipped.
			if (parentInclude != null) {
				if (PsiTreeUtil.getParentOfType(declaration, SassScssInclude.class) == parentInclude) {
					return true;
				}
			}

			if (declaration != null && SASSSCSSLangUtil.isVisibleDeclaration(declaration, myElement)) {
				// Valid only when the declaring file is among this file's imports; the others are
				// kept as a fallback.
				boolean validResult = importedFiles.contains(declaration.getContainingFile().getVirtualFile());
				PsiElementResolveResult resolveResult = new PsiElementResolveResult(declaration, validResult);
				if (validResult) {
					result.add(resolveResult);
				} else {
					resultResolvedByNameOnly.add(resolveResult);
				}
			}
			return true;
		});
		// Fallback results are returned only when no imported declaration matched, and they skip
		// override filtering.
		if (result.isEmpty()) {
			return resultResolvedByNameOnly.toArray(new ResolveResult[resultResolvedByNameOnly.size()]);
		} else if (!incompleteCode && result.size() > 1) {
			ResolveResult singleResult = SASSSCSSLangUtil.filterOverridedResults(result, myElement);
			if (singleResult != null) {
				return new ResolveResult[]{singleResult};
			}
		}
		return result.toArray(new ResolveResult[result.size()]);
	}

	@NotNull
	public Object[] getVariants() {
		return ArrayUtil.EMPTY_OBJECT_ARRAY;
	}

	protected TextRange calculateDefaultRangeInElement() {
		String name = myElement.getName();
		// The name is taken from the end of the element text: text of length 6 with a 5-character
		// name gives range 1 to 6. An empty name gives an empty range.
		return name.length() > 0 ? new TextRange(myElement.getTextLength() - name.length(), myElement.getTextLength()) : TextRange.EMPTY_RANGE;
	}

	@Nullable
	public PsiElement handleElementRename(final String newElementName) throws IncorrectOperationException {
		// Rename is delegated to setName and its result returned.
		return myElement.setName(newElementName);
	}

	@Nullable
	private SassScssVariableDeclaration getParentVariableDeclaration() {
		// The nearest enclosing declaration is mapped through CompletionUtil.getOriginalElement,
		// and that mapped value is what multiResolve compares with index results.
		SassScssVariableDeclaration parentDeclaration = PsiTreeUtil.getParentOfType(myElement, SassScssVariableDeclaration.class);
		SassScssVariableDeclaration originalParentDeclaration;
		if (parentDeclaration != null) {
			originalParentDeclaration = (SassScssVariableDeclaration) CompletionUtil.getOriginalElement(parentDeclaration);
		} else {
			originalParentDeclaration = null;
		}
		return originalParentDeclaration;
	}
}
