/*
 * Resolves a module name written in a TypeScript literal to a file by searching node_modules
 * directories from the file that contains the reference. The search processor considers the .d.ts,
 * .ts and .tsx extensions and reads the "typings" entry of each package.json it checks. That entry
 * is cached on the package.json PSI file when one exists. Completion offers no module variants.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.google.gson.stream.JsonReader;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.javascript.nodejs.reference.NodeFileModulePsiReferenceBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.webcore.util.JsonUtil;

import java.io.IOException;
import java.io.StringReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptNodeReference extends NodeFileModulePsiReferenceBase {

  /**
   * Extensions handed to the directory search processor as the ones it considers when matching
   * module files.
   */
  public static final String[] EXTENSION = {".d.ts", ".ts", ".tsx"};

  public TypeScriptNodeReference(@NotNull PsiElement literalExpression, @NotNull String requiredModuleName) {
    super(literalExpression, requiredModuleName, ElementManipulators.getOffsetInElement(literalExpression));
  }

  @Nullable
  @Override
  public ResolvedModuleInfo doResolveModule() {
    // When the reference has no containing virtual file there is nothing to search from, so
    // resolution yields null.
    final VirtualFile requester = getContainingFile();
    return requester != null ? NodeModuleSearchUtil
      .resolveModuleFromNodeModulesDir(requester, getRequiredModuleName(), new TypeScriptNodeModuleDirectorySearchProcessor()) : null;
  }

  @NotNull
  @Override
  protected CompletionModuleInfo[] getModuleInfos(VirtualFile file) {
    // An empty array means this reference contributes no completion variants.
    return new CompletionModuleInfo[0];
  }

  /**
   * Inner, non-static class, so it can reach the enclosing reference's element to find the
   * project.
   */
  private class TypeScriptNodeModuleDirectorySearchProcessor extends NodeModuleDirectorySearchProcessor {
    @Override
    protected String[] getExtensions() {
      return EXTENSION;
    }

    @Override
    protected String findPathInPackageJson(@NotNull final VirtualFile packageJsonFile) {
      final Project project = TypeScriptNodeReference.this.getElement().getProject();
      final PsiFile file = PsiManager.getInstance(project).findFile(packageJsonFile);

      // With a PSI file, the "typings" value is cached on it with the file as dependency, so it is
      // recomputed only after the file changes. Without one, the JSON is read again on every call.
      return file != null ?
             CachedValuesManager.getManager(project).getCachedValue(file, new CachedValueProvider<String>() {
               @Nullable
               @Override
               public Result<String> compute() {
                 final VirtualFile virtualFile = file.getVirtualFile();
                 return Result.create(getMainFileValue(virtualFile), file);
               }
             }) :
             getMainFileValue(packageJsonFile);
    }
  }

  @Nullable
  private static String getMainFileValue(final VirtualFile packageJsonFile) {
    // Returns the "typings" string from the package.json text, or null when the key is absent or
    // loading or parsing throws.
    JsonReader reader = null;
    try {
      final String text = VfsUtilCore.loadText(packageJsonFile);
      reader = new JsonReader(new StringReader(text));

      final String typings = JsonUtil.getChildAsString(reader, "typings");
      return typings != null ? typings : null;
    }
    catch (Exception ignored) {
    }
    finally {
      // The reader is closed in finally whether parsing succeeded or not; a failure while closing
      // is ignored.
      if (reader != null) {
        try {
          reader.close();
        }
        catch (IOException ignored) {
        }
      }
    }
    return null;
  }
}
