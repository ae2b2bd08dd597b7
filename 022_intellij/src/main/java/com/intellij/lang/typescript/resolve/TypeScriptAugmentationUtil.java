/*
 * Finds the ambient TypeScript modules that augment a given module and filters them by visibility
 * from a context file. getModuleAugmentations caches, per target module element, every
 * augmentation module in the project whose module reference resolves to that target. The cache is
 * dropped whenever type invalidation fires. getAugmentations merges these per-module lists for
 * several targets and keeps only the ones reachable from the context file, either through tsconfig
 * accessibility or as definition files under the nearest node_modules root.
 * isExternalModuleAugmentation decides from a module's enclosing export scope whether it counts as
 * an augmentation of an external module.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptAugmentationUtil
{
	/**
	 * Holds the unfiltered list; visibility depends on the asking file and is applied later in
	 * getAugmentations, so the cached value can be shared by all callers.
	 */
	public static final Key<CachedValue<Collection<PsiElement>>> KEY = Key.create("module.aug.non.filtered");

	@NotNull
	public static Collection<PsiElement> getModuleAugmentations(@NotNull final PsiElement module)
	{
		// Computed lazily on the first call for a module element and recomputed after the type
		// invalidation dependency changes.
		Collection<PsiElement> cachedValue = CachedValuesManager.getCachedValue(module, KEY, () ->
		{
			Collection<PsiElement> result = getModuleAugmentationsImpl(module);
			return CachedValueProvider.Result.create(result, JSTypeUtils.getTypeInvalidationDependency());
		});
		return cachedValue;
	}

	@NotNull
	private static Collection<PsiElement> getModuleAugmentationsImpl(@NotNull PsiElement module)
	{
		Project project = module.getProject();

		Collection<TypeScriptModule> augmentationModules = TypeScriptUtil.getAllAugmentationModules(project, module);

		VirtualFile scope = getVirtualFile(module);
		// A module whose file has no virtual file yields no augmentations at all.
		if(scope == null)
		{
			return ContainerUtil.emptyList();
		}
		Collection<PsiElement> result = ContainerUtil.newSmartList();
		for(TypeScriptModule augmentationModule : augmentationModules)
		{
			// The scan covers every augmentation module in the project, so it checks for
			// cancellation on each step.
			ProgressManager.checkCanceled();

			Collection<PsiElement> elements = resolveAugmentation(augmentationModule);

			for(PsiElement resolvedModule : elements)
			{
				// The augmentation is added once per resolved target equal to the module, so two
				// references resolving to the same module add it twice.
				if(module.equals(resolvedModule))
				{
					result.add(augmentationModule);
				}
			}
		}
		return result;
	}

	@NotNull
	public static Collection<PsiElement> getAugmentations(@NotNull PsiElement context, @NotNull Collection<? extends PsiElement> modules)
	{
		if(!DialectDetector.isTypeScript(context) || modules.isEmpty())
		{
			return ContainerUtil.emptyList();
		}

		Project project = context.getProject();

		// Flattening keeps the order of the input modules and their cached lists; an empty union
		// returns early before any file lookups.
		List<PsiElement> augmentationModules = StreamEx.of(modules).flatMap(el -> getModuleAugmentations(el).stream()).toList();
		if(augmentationModules.isEmpty())
		{
			return ContainerUtil.emptyList();
		}

		Collection<PsiElement> result = ContainerUtil.newArrayList();

		VirtualFile scope = getVirtualFile(context);
		if(scope == null)
		{
			return ContainerUtil.emptyList();
		}

		// May be null when no node_modules root lies above the context file; then only tsconfig
		// accessibility can admit an augmentation.
		VirtualFile closestNodeModules = JSLibraryUtil.findUpClosestNodeModulesResolveRoot(scope);

		for(PsiElement augmentationModule : augmentationModules)
		{
			ProgressManager.checkCanceled();

			VirtualFile moduleFile = getVirtualFile(augmentationModule);

			if(!isAccessibleAugmentation(project, scope, closestNodeModules, moduleFile))
			{
				continue;
			}

			result.add(augmentationModule);
		}

		return result;
	}

	private static boolean isAccessibleAugmentation(
			@NotNull final Project project,
			@NotNull VirtualFile scope,
			@Nullable VirtualFile closestNodeModules,
			@Nullable VirtualFile moduleFile)
	{
		if(moduleFile == null)
		{
			return false;
		}

		// Accessibility through tsconfig is checked first and admits any file kind.
		if(TypeScriptConfigService.Provider.isAccessible(project, scope, moduleFile))
		{
			return true;
		}

		// Example: context /p/src/a.ts with nearest root /p/node_modules accepts a definition file
		// /p/node_modules/lib/index.d.ts; a non-definition file there, or one outside that root,
		// is rejected. The true flag requires a strict ancestor.
		return closestNodeModules != null && TypeScriptUtil.isDefinitionFile(moduleFile) && (VfsUtilCore.isAncestor(closestNodeModules, moduleFile, true));
	}

	private static VirtualFile getVirtualFile(@NotNull PsiElement e)
	{
		PsiFile file = e.getContainingFile();
		// Using the original file maps elements in a copied PSI file back to the file that backs
		// it on disk.
		PsiFile originalFile = file.getOriginalFile();
		return originalFile.getVirtualFile();
	}

	@NotNull
	public static Collection<PsiElement> resolveAugmentation(@NotNull PsiElement module)
	{
		return JSFileReferencesUtil.resolveModuleReferences(module);
	}

	public static boolean isExternalModuleAugmentation(@NotNull PsiElement candidate)
	{
		// Only ambient TypeScript modules can qualify; everything else returns false.
		if(!(candidate instanceof TypeScriptModule))
		{
			return false;
		}

		TypeScriptModule module = (TypeScriptModule) candidate;
		if(!TypeScriptPsiUtil.isAmbientModule(module))
		{
			return false;
		}

		// A module declared at file level counts only when that file is a CommonJS module.
		PsiElement container = ES6PsiUtil.getExportScope(module);
		if(container instanceof JSFile)
		{
			return ((JSFile) container).isCommonJSModule();
		}

		// A module nested inside another ambient module counts when the outer module's own export
		// scope exists and is not an external module.
		if(container instanceof TypeScriptModule && TypeScriptPsiUtil.isAmbientModule((TypeScriptModule) container))
		{
			PsiElement secondLevelParent = ES6PsiUtil.getExportScope(container);
			return secondLevelParent != null && !ES6PsiUtil.isExternalModule(secondLevelParent);
		}
		return false;
	}
}
