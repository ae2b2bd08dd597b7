/*
 * Resolves a Sass placeholder selector. A placeholder outside @extend is a definition and resolves
 * to itself. One inside @extend is looked up by name in two places: among placeholder definitions
 * in the placeholder index, and among ampersand selectors whose evaluated form contains such a
 * placeholder. Both sources feed one processor that sorts hits by whether their file is imported,
 * and imported hits are returned in preference to the rest. Renaming delegates to the element and
 * no completion variants are offered.
 */
package org.jetbrains.plugins.scss.references;

import com.google.common.collect.Lists;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.css.util.CssPsiUtil;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.CssStylesheet;
import com.intellij.psi.css.impl.stubs.index.CssIndexUtil;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.scss.psi.SassScssPlaceholderSelector;
import org.jetbrains.plugins.scss.psi.stubs.ScssPlaceholderSelectorIndex;

public class SassScssPlaceholderSelectorReference extends PsiPolyVariantReferenceBase<SassScssPlaceholderSelector> {
	public SassScssPlaceholderSelectorReference(SassScssPlaceholderSelector psiElement) {
		// The true flag makes the reference soft, so an unresolved placeholder is not flagged as
		// an error.
		super(psiElement, true);
	}

	@Override
	@NotNull
	public ResolveResult[] multiResolve(boolean incompleteCode) {
		final PsiFile file = myElement.getContainingFile();
		if (!myElement.isInsideExtendStatement()) {
			return PsiElementResolveResult.createResults(myElement);
		}
		CssStylesheet styleSheet = PsiTreeUtil.getParentOfType(myElement, CssStylesheet.class);
		// Without an enclosing stylesheet nothing is searched and the result is empty.
		if (styleSheet != null) {
			final Set<VirtualFile> importedFiles = CssUtil.getImportedFiles(file, myElement, false);
			final Project project = myElement.getProject();
			final ArrayList<ResolveResult> result = Lists.newArrayList();
			final ArrayList<ResolveResult> resultResolvedByNameOnly = Lists.newArrayList();
			final GlobalSearchScope scope = CssUtil.getCompletionAndResolvingScopeForElement(myElement);
			final String name = myElement.getName();

			// getOriginalOrSelf maps elements from a completion copy of a file back to the real
			// PSI before they are stored.
			final Processor<PsiElement> processor = selector -> {
				if (importedFiles.contains(selector.getContainingFile().getVirtualFile())) {
					result.add(new PsiElementResolveResult(CompletionUtil.getOriginalOrSelf(selector), true));
				} else {
					resultResolvedByNameOnly.add(new PsiElementResolveResult(CompletionUtil.getOriginalOrSelf(selector), false));
				}
				return true;
			};

			ScssPlaceholderSelectorIndex.process(name, project, scope, element -> {
				SassScssPlaceholderSelector placeholderSelector = (SassScssPlaceholderSelector) element;
				// Other @extend uses of the same name are references, not definitions, so they are
				// skipped.
				if (!placeholderSelector.isInsideExtendStatement()) {
					processor.process(placeholderSelector);
				}
				return true;
			});

			// Each indexed selector containing & is expanded. When any expanded form holds a
			// matching non-extend placeholder, the whole ampersand selector, not the suffix,
			// becomes the target.
			CssIndexUtil.processAmpersandSelectors(project, scope, element -> {
				CssSelector ampersandSelector = (CssSelector) element;
				Language language = CssPsiUtil.getStylesheetLanguage(ampersandSelector);
				ampersandSelector.processAmpersandEvaluatedSelectors(ampersandSelector, language, evaluatedSelector -> {
					CssSelector selector = (CssSelector) evaluatedSelector;
					for (CssSimpleSelector simpleSelector : selector.getSimpleSelectors()) {
						for (CssSelectorSuffix suffix : simpleSelector.getSelectorSuffixes()) {
							// The inner walk stops only if the shared processor returns false.
							if (suffix instanceof SassScssPlaceholderSelector && !((SassScssPlaceholderSelector) suffix).isInsideExtendStatement() && name.equals(suffix.getName()) && !processor.process(ampersandSelector)) {
								return false;
							}
						}
					}
					return true;
				});
				return true;
			});
			// Name-only hits are returned only when no imported file supplied a match.
			return result.isEmpty() ? resultResolvedByNameOnly.toArray(new ResolveResult[resultResolvedByNameOnly.size()]) : result.toArray(new ResolveResult[result.size()]);
		}
		return ResolveResult.EMPTY_ARRAY;
	}

	protected TextRange calculateDefaultRangeInElement() {
		final PsiElement nameElement = myElement.getNameIdentifier();
		// The range is the name identifier relative to this element: an identifier starting at
		// offset 1 with length 3 gives 1 to 4. With no identifier the range is empty.
		return nameElement != null ? new TextRange(nameElement.getStartOffsetInParent(), nameElement.getStartOffsetInParent() + nameElement.getTextLength()) : TextRange.EMPTY_RANGE;
	}

	public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
		// Rename is delegated to the element's setName and its result returned.
		return myElement.setName(newElementName);
	}

	@Override
	@NotNull
	public Object[] getVariants() {
		return ArrayUtil.EMPTY_OBJECT_ARRAY;
	}

	@Override
	public boolean isReferenceTo(PsiElement element) {
		// Any placeholder selector with the same name, matching case, counts as a target,
		// including ones inside @extend.
		if (element instanceof SassScssPlaceholderSelector) {
			String canonicalText = getCanonicalText();
			String name = ((PsiNamedElement) element).getName();
			return canonicalText.equals(name);
		}
		return false;
	}
}
