/*
 * Finds the TypeScript augmentation modules that extend any of a given set of module elements, and
 * tests whether an element is an external-module augmentation. getAugmentations gets the project's
 * augmentation modules for the context. It drops those whose file the tsconfig rules make
 * unreachable from the context's file. It resolves each remaining one to its target modules and
 * keeps it when a target is in the given collection. isExternalModuleAugmentation stands alone and
 * looks up at most two export scopes.
 */
package com.intellij.lang.typescript.resolve;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptAugmentationUtil {

  @NotNull
  public static Collection<PsiElement> getAugmentations(@NotNull PsiElement context, @NotNull Collection<PsiElement> modules) {
    // Non-TypeScript contexts and empty target sets return early, before the project-wide
    // augmentation lookup runs.
    if (!DialectDetector.isTypeScript(context) || modules.isEmpty()) {
      return ContainerUtil.emptyList();
    }

    Project project = context.getProject();
    Collection<TypeScriptModule> augmentationModules = TypeScriptUtil.getAllAugmentationModules(project, context);
    if (augmentationModules.isEmpty()) {
      return ContainerUtil.emptyList();
    }

    Collection<PsiElement> result = ContainerUtil.newArrayList();
    VirtualFile scope = getVirtualFile(context);

    for (TypeScriptModule augmentation : augmentationModules) {
      VirtualFile moduleFile = getVirtualFile(augmentation);
      // If either virtual file is null, the accessibility check is skipped and the augmentation is
      // still resolved and matched.
      if (scope != null &&
          moduleFile != null &&
          !TypeScriptConfigService.Provider.isAccessible(project, scope, moduleFile)) {
        continue;
      }
      Collection<PsiElement> elements = resolveAugmentation(augmentation);
      for (PsiElement resolvedModule : elements) {
        // The result is a list, so an augmentation is added only for its first resolved target
        // found in modules.
        if (modules.contains(resolvedModule)) {
          result.add(augmentation);
          break;
        }
      }
    }

    return result;
  }

  /**
   * Taking the original file makes a non-physical copy of a file map to the virtual file it was
   * copied from.
   */
  private static VirtualFile getVirtualFile(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    file = file.getOriginalFile();
    return file.getVirtualFile();
  }

  @NotNull
  private static Collection<PsiElement> resolveAugmentation(@NotNull TypeScriptModule module) {
    return JSFileReferencesUtil.resolveModuleReferences(module);
  }

  /**
   * A candidate counts only if it is an ambient module whose export scope is a CommonJS file, or
   * an ambient module directly inside another ambient module whose own export scope exists and is
   * not an external module.
   */
  public static boolean isExternalModuleAugmentation(@NotNull PsiElement candidate) {
    if (!(candidate instanceof TypeScriptModule)) return false;
    TypeScriptModule module = (TypeScriptModule)candidate;

    if (!TypeScriptPsiUtil.isAmbientModule(module)) return false;

    PsiElement container = ES6PsiUtil.getExportScope(module);
    if (container instanceof JSFile) {
      return ((JSFile)container).isCommonJSModule();
    }
    // Nested case: the inner declaration's scope is itself ambient, so the decision moves up one
    // more export scope.
    if (container instanceof TypeScriptModule && TypeScriptPsiUtil.isAmbientModule(((TypeScriptModule)container))) {
      PsiElement secondLevelParent = ES6PsiUtil.getExportScope(container);
      return secondLevelParent != null && !ES6PsiUtil.isExternalModule(secondLevelParent);
    }
    return false;
  }
}
