/*
 * Resolves a module name against node_modules directories for TypeScript by trying files ending in
 * .d.ts, .ts or .tsx and taking a package's entry point from the "typings" field of its
 * package.json. resolveModule passes the requesting file and the module name to
 * NodeModuleSearchUtil, together with a search processor that supplies those suffixes and reads
 * package.json through findInPackageJsonMainFile. That method caches the parsed "typings" value on
 * the package.json PSI file and reads it uncached when there is no PSI file. For completion,
 * getModuleInfos keeps only visible modules whose directory holds a package.json with a "typings"
 * value, and shows each one by its file name.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.google.gson.stream.JsonReader;
import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.javascript.nodejs.reference.NodeFileModulePsiReferenceBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.util.JsonUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptNodeReference extends NodeFileModulePsiReferenceBase {
  /**
   * Suffixes handed to the node_modules search through getExtensions.
   */
  public static final String[] EXTENSION = {".d.ts", ".ts", ".tsx"};
  /**
   * Computes the cached "typings" value; the PSI file is the dependency, so the cached value is
   * recomputed after that package.json changes.
   */
  public static final ParameterizedCachedValueProvider<String, PsiFile> TS_NODE_PACKAGE_JSON_INFO_PROVIDER =
    new ParameterizedCachedValueProvider<String, PsiFile>() {

      @Nullable
      @Override
      public CachedValueProvider.Result<String> compute(PsiFile psiFile) {
        VirtualFile virtualFile = psiFile.getVirtualFile();
        return CachedValueProvider.Result.create(getMainFileValue(virtualFile), psiFile);
      }
    };

  /**
   * Key under which the parameterized cached value is stored on each package.json PSI file.
   */
  public static final Key<ParameterizedCachedValue<String, PsiFile>> TS_NODE_PACKAGE_JSON_INFO_KEY =
    Key.create("typescript.node.modules.cache.value");

  public TypeScriptNodeReference(@NotNull PsiElement literalExpression, @NotNull String requiredModuleName) {
    super(literalExpression, requiredModuleName);
  }

  @Override
  @Nullable
  public ResolvedModuleInfo resolveModule() {
    // Without a backing file there is no directory to start the node_modules search from, so
    // nothing resolves.
    VirtualFile requester = getContainingFile();
    if (requester != null) {
      String requiredModuleName = getRequiredModuleName();
      return resolveModuleInfoFromNodeModulesDir(getElement().getProject(), requester, requiredModuleName);
    }
    return null;
  }

  /**
   * Static, so callers without a reference instance can run the same TypeScript lookup.
   */
  public static ResolvedModuleInfo resolveModuleInfoFromNodeModulesDir(Project project,
                                                                       @NotNull VirtualFile requester,
                                                                       @NotNull String requiredModuleName) {
    return NodeModuleSearchUtil.resolveModuleFromNodeModulesDir(
      requester, requiredModuleName, new TypeScriptNodeModuleDirectorySearchProcessor(project)
    );
  }

  /**
   * Plugs the TypeScript rules into the generic directory search: which suffixes to try and which
   * package.json field names the entry file.
   */
  private static class TypeScriptNodeModuleDirectorySearchProcessor extends NodeModuleDirectorySearchProcessor {

    private final Project myProject;

    public TypeScriptNodeModuleDirectorySearchProcessor(Project project) {
      myProject = project;
    }

    @Override
    protected String[] getExtensions() {
      return EXTENSION;
    }

    @Override
    protected String findPathInPackageJson(@NotNull VirtualFile packageJson) {
      return findInPackageJsonMainFile(myProject, packageJson);
    }
  }

  private static String findInPackageJsonMainFile(Project project, VirtualFile packageJson) {
    PsiManager instance = PsiManager.getInstance(project);
    PsiFile file = instance.findFile(packageJson);
    if (file != null) {
      // The PSI file both holds the cache and is passed to the provider, so repeated lookups for
      // one package.json reuse a single parsed value until the file changes.
      return CachedValuesManager.getManager(project).getParameterizedCachedValue(file,
                                                                                 TS_NODE_PACKAGE_JSON_INFO_KEY,
                                                                                 TS_NODE_PACKAGE_JSON_INFO_PROVIDER,
                                                                                 false,
                                                                                 file);
    }
    // With no PSI file there is nothing to hold the cache, so the text is read and parsed again on
    // every call.
    return getMainFileValue(packageJson);
  }

  @Nullable
  private static String getMainFileValue(VirtualFile packageJson) {
    JsonReader jsonReader = null;
    try {
      String text = VfsUtilCore.loadText(packageJson);
      jsonReader = new JsonReader(new StringReader(text));
      String typings = JsonUtil.getChildAsString(jsonReader, "typings");
      if (typings == null) {
        return null;
      }
      return typings;
    }
    catch (Exception e) {
      return null;
    }
    finally {
      // The reader is still null if loadText failed, so closing is skipped; close errors are
      // ignored because the result is already decided.
      if (jsonReader != null) {
        try {
          jsonReader.close();
        }
        catch (IOException ignored) {
        }
      }
    }
  }

  /**
   * Wraps each completion entry so that its presentable path is only the name of its virtual file,
   * whatever the requester is. For example, a module directory named foo is shown as "foo". The
   * assert relies on getModuleInfos filtering out infos without a file before mapping.
   */
  private static final Function<CompletionModuleInfo, CompletionModuleInfo> MAP_COMPLETION_MODULE =
    new Function<CompletionModuleInfo, CompletionModuleInfo>() {
      @Override
      public CompletionModuleInfo fun(CompletionModuleInfo info) {
        return new CompletionModuleInfo(info.getName(), info.getVirtualFile(), info.getType()) {
          @Nullable
          @Override
          public String getPresentablePath(@Nullable VirtualFile requester) {
            VirtualFile file = getVirtualFile();
            assert file != null;
            return file.getName();
          }
        };
      }
    };

  @NotNull
  @Override
  protected CompletionModuleInfo[] getModuleInfos(VirtualFile requester) {
    HashMap<String, CompletionModuleInfo> modules = ContainerUtil.newHashMap();
    final Project project = getElement().getProject();
    // Keeps modules whose directory contains a package.json with a "typings" value; it uses the
    // cached lookup, so repeated completion does not reparse unchanged files.
    Condition<CompletionModuleInfo> condition = new Condition<CompletionModuleInfo>() {
      @Override
      public boolean value(CompletionModuleInfo info) {
        VirtualFile file = info.getVirtualFile();
        if (file != null) {
          VirtualFile packageJson = file.findChild("package.json");
          if (packageJson != null) {
            return null != findInPackageJsonMainFile(project, packageJson);
          }
        }
        return false;
      }
    };
    Collection<CompletionModuleInfo> collection =
      NodeModuleSearchUtil.collectVisibleNodeModules(modules, project, requester, null);
    Collection<CompletionModuleInfo> infos = ContainerUtil.filter(collection, condition);
    // Mapping runs after the filter, so every wrapped info has a non-null file when
    // getPresentablePath asserts on it.
    CompletionModuleInfo[] infos1 = ContainerUtil.map2Array(infos, new CompletionModuleInfo[infos.size()], MAP_COMPLETION_MODULE);
    return infos1;
  }
}
