/*
 * Decides when an automatically built import path must carry an explicit JavaScript extension
 * under Node's ES module rules. getPathSettings asks isExplicitExtensionContext, which weighs the
 * requested extension, the importing file's own extension and the nearest package.json found
 * upward from that file. isModuleType reads that package.json's module type flag. For TypeScript
 * files in a module-type package, the tsconfig's effective module resolution also decides.
 */
package com.intellij.lang.javascript.modules.extensions;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.modules.JSModuleDescriptorFactory;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.imports.path.JSImportModulePathStrategy;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeImportModulePathStrategy implements JSImportModulePathStrategy {

  @Override
  public JSModuleNameInfo.@Nullable ExtensionSettings getPathSettings(@NotNull PsiElement place,
                                                                      @NotNull String extensionWithDot,
                                                                      boolean auto) {
    // Only automatic path building is affected; when auto is false no setting is returned.
    if (auto && isExplicitExtensionContext(place, extensionWithDot)
    ) {
      return JSModuleDescriptorFactory.toExplicitJSExtensionSetting(extensionWithDot);
    }
    return null;
  }

  /**
   * Returns false for a null extension or for a place with no containing file.
   */
  public static boolean isExplicitExtensionContext(@NotNull PsiElement place, @Nullable String desiredExtension) {
    if (desiredExtension == null) {
      return false;
    }
    PsiFile placeFile = place.getContainingFile();
    if (placeFile == null) {
      return false;
    }
    final String placeExtension = JSFileReferencesUtil.findImplicitExtension(placeFile.getName());
    // An import of a .mjs target always needs its extension. Inside a .mjs file, so does any
    // target whose extension is not a TypeScript one: a .js target from a.mjs gives true, while a
    // .ts target falls through to the later checks.
    if (".mjs".equals(desiredExtension) || (".mjs".equals(placeExtension) && !ArrayUtil.contains(desiredExtension, TypeScriptUtil.TYPESCRIPT_EXTENSIONS))) {
      return true;
    }
    if (".mts".equals(desiredExtension)) {
      // mts can only be an ESM module
      return true;
    }
    if (".cts".equals(desiredExtension)) {
      // cts imports also need an explicit extension
      return true;
    }
    // The remaining cases depend only on package.json; without module type the answer is false.
    if (isModuleType(placeFile)) {
      if (DialectDetector.isTypeScript(place)) {
        // when package.json type:module is specified, TypeScript forbids extension-less imports with nodenext resolution
        TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(placeFile);
        // A missing tsconfig yields false, as does any resolution other than NODENEXT.
        return config != null && config.getEffectiveResolution() == TypeScriptConfig.ModuleResolution.NODENEXT;
      }
      else {
        // plain JavaScript with package.json type:module is essentially mjs dialect
        return true;
      }
    }
    else {
      // not .mjs dialect
      return false;
    }
  }

  // when package.json type:module is specified, Node pretends we are in .mjs dialect, so the library import paths rules kick in
  private static boolean isModuleType(PsiFile placeFile) {
    // A file with no virtual file, or with no package.json above it, counts as not module type.
    VirtualFile virtualFile = placeFile.getVirtualFile();
    if (virtualFile == null) {
      return false;
    }
    final VirtualFile packageJson = PackageJsonUtil.findUpPackageJson(virtualFile);
    if (packageJson == null) {
      return false;
    }
    PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
    return data.isModuleType();
  }
}
