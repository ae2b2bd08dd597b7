/*
 * Resolves a CSS function call in a Sass or SCSS stylesheet to the function declarations it may
 * name. multiResolve hands the call's name to resolveByName. resolveByName scans the functions
 * index, keeps declarations visible from the call and splits them by whether their file is
 * imported there. Imported matches win and unimported ones are a fallback; when neither exists,
 * Sass extension functions are consulted. No completion variants are offered.
 */
package org.jetbrains.plugins.scss.references;

import com.google.common.collect.Lists;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.CssFunction;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.sass.extensions.SassExtension;
import org.jetbrains.plugins.sass.extensions.SassExtensionFunctionInfo;
import org.jetbrains.plugins.scss.SASSSCSSLangUtil;
import org.jetbrains.plugins.scss.psi.SassScssFunctionDeclaration;
import org.jetbrains.plugins.scss.psi.SassScssStylesheetFile;
import org.jetbrains.plugins.scss.psi.stubs.ScssFunctionsIndex;

public class SassScssFunctionReference extends PsiPolyVariantReferenceBase<CssFunction> {
	public SassScssFunctionReference(CssFunction element) {
		super(element);
	}

	@NotNull
	public ResolveResult[] multiResolve(boolean incompleteCode) {
		// Calls in any other file type get no results.
		if (!(myElement.getContainingFile() instanceof SassScssStylesheetFile)) {
			return ResolveResult.EMPTY_ARRAY;
		}
		final String functionName = myElement.getName();
		return resolveByName(functionName, myElement, incompleteCode);
	}

	public static ResolveResult[] resolveByName(@NotNull final String functionName, @NotNull final PsiElement context, boolean incompleteCode) {
		Collection<VirtualFile> importedFiles = CssUtil.getImportedFiles(context.getContainingFile(), context, false);
		Collection<ResolveResult> resultResolvedWithImports = Lists.newLinkedList();
		Collection<ResolveResult> resultResolvedByNameOnly = Lists.newLinkedList();
		GlobalSearchScope scope = SASSSCSSLangUtil.searchScopeWithSassStdlib(context);
		ScssFunctionsIndex.process(functionName, context.getProject(), scope, element -> {
			SassScssFunctionDeclaration declaration = (SassScssFunctionDeclaration) element;
			if (SASSSCSSLangUtil.isVisibleDeclaration(declaration, context)) {
				// A match counts as valid only when its file is among the context's imported
				// files: with a.scss imported, a declaration in a.scss is valid and one in b.scss
				// is kept only as a fallback.
				boolean validResult = importedFiles.contains(declaration.getContainingFile().getVirtualFile());
				PsiElementResolveResult resolveResult = new PsiElementResolveResult(declaration, validResult);
				if (validResult) {
					resultResolvedWithImports.add(resolveResult);
				} else {
					resultResolvedByNameOnly.add(resolveResult);
				}
			}

			// Returning true keeps the index walk going over every match.
			return true;
		});
		Collection<ResolveResult> result = resultResolvedWithImports;
		// Unimported matches are used only when no imported one exists. With two or more imported
		// matches in complete code, filterOverridedResults may narrow them to one.
		if (result.isEmpty()) {
			result = resultResolvedByNameOnly;
		} else if (!incompleteCode && result.size() > 1) {
			ResolveResult singleResult = SASSSCSSLangUtil.filterOverridedResults(result, context);
			if (singleResult != null) {
				return new ResolveResult[]{singleResult};
			}
		}
		// Reached only when both lists are empty; extension functions are then looked up for the
		// context's module.
		if (result.isEmpty()) {
			Module module = ModuleUtilCore.findModuleForPsiElement(context);
			Collection<SassExtensionFunctionInfo> functions = SassExtension.findExtensionFunctionInfos(functionName, context, module);
			// A set, so a declaration reported by more than one extension entry appears once.
			Set<PsiElement> psiFunctions = ContainerUtil.set();
			for (SassExtensionFunctionInfo function : functions) {
				PsiElement declaration = function.getFunctionDeclaration();
				if (declaration != null) {
					psiFunctions.add(declaration);
				}
			}
			if (!psiFunctions.isEmpty()) {
				return PsiElementResolveResult.createResults(psiFunctions);
			} else if (!functions.isEmpty()) {
				// Extensions know the function but give no declaration, so the call element itself
				// is returned as the single target.
				return new ResolveResult[]{new PsiElementResolveResult(context)};
			}
		}
		return result.toArray(new ResolveResult[result.size()]);
	}

	@NotNull
	public Object[] getVariants() {
		return ArrayUtil.EMPTY_OBJECT_ARRAY;
	}
}
