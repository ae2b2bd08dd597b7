/*
 * Resolves a module name in a TypeScript import to a package directory, and lists node modules
 * with TypeScript typings for completion. Resolution first uses the Node module directory lookup
 * and asks Yarn resolution only when that finds nothing. Both lookups use the shared TS_PROCESSOR.
 * That processor limits file matching to TypeScript extensions and reads the typings path from
 * package.json, trying it before falling back to an "index" file. Completion keeps only modules
 * whose directory holds a definition file or whose package.json declares typings, then shows each
 * by its bare file name.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.nodejs.CompletionModuleInfo;
import com.intellij.javascript.nodejs.ModuleType;
import com.intellij.javascript.nodejs.NodeModuleDirectorySearchProcessor;
import com.intellij.javascript.nodejs.NodeModuleSearchUtil;
import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.ResolvedModuleInfo;
import com.intellij.javascript.nodejs.reference.NodeFileModulePsiReferenceBase;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsResolver;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.BindablePsiReference;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptNodeReference extends NodeFileModulePsiReferenceBase implements BindablePsiReference {
  /**
   * One shared processor. Its constructor keeps no state, so resolution here and path-mapping
   * references elsewhere can reuse the same instance.
   */
  public static final TypeScriptNodeModuleDirectorySearchProcessor TS_PROCESSOR =
    new TypeScriptNodeModuleDirectorySearchProcessor();

  private static final Function<CompletionModuleInfo, CompletionModuleInfo> MAP_COMPLETION_MODULE =
    new Function<CompletionModuleInfo, CompletionModuleInfo>() {
      @Override
      public CompletionModuleInfo fun(final CompletionModuleInfo info) {
        // Wraps each completion entry so it is shown by the name of its module file or directory
        // alone, rather than by a path relative to the requester.
        return new CompletionModuleInfo(info.getName(), info.getVirtualFile(), info.getType()) {
          @NotNull
          @Override
          public String getPresentablePath(@Nullable VirtualFile requester) {
            final VirtualFile file = getVirtualFile();
            // Holds because the filter in getModuleInfos rejects entries without a virtual file
            // before this mapping runs.
            assert file != null;
            return file.getName();
          }
        };
      }
    };

  public TypeScriptNodeReference(@NotNull final PsiElement literalExpression,
                                 @NotNull final String requiredModuleName,
                                 int offset) {
    super(literalExpression, requiredModuleName, offset);
  }

  @Nullable
  @Override
  protected ResolvedModuleInfo doResolveModule() {
    // With no containing virtual file there is no place to start the node_modules lookup, so
    // nothing resolves.
    final VirtualFile requester = getContainingFile();
    if (requester != null) {
      final String requiredModuleName = getRequiredModuleName();
      return resolveModuleInfoFromNodeModulesDir(requester, requiredModuleName);
    }
    return null;
  }

  /**
   * A Yarn lookup runs only as a fallback when the plain node_modules search returns null. Both
   * calls pass TS_PROCESSOR, so typings take part in resolution either way.
   */
  private ResolvedModuleInfo resolveModuleInfoFromNodeModulesDir(@NotNull final VirtualFile requester,
                                                                 @NotNull final String requiredModuleName) {
    ResolvedModuleInfo info = NodeModuleSearchUtil.resolveModuleFromNodeModulesDir(
      requester,
      requiredModuleName,
      TS_PROCESSOR
    );
    if (info == null) {
      info = NodeModuleSearchUtil.resolveYarnModule(
        getElement().getProject(),
        requiredModuleName,
        requester,
        TS_PROCESSOR
      );
    }
    return info;
  }

  @NotNull
  @Override
  protected CompletionModuleInfo[] getModuleInfos(final VirtualFile requester) {
    final Map<String, CompletionModuleInfo> modules = new HashMap<>();
    final Project project = getElement().getProject();
    // keep only modules that ship a definition file or declare typings in package.json
    Condition<CompletionModuleInfo> condition = info -> {
      VirtualFile file = info.getVirtualFile();
      if (file != null) {
        VirtualFile packageJson = null;
        for (VirtualFile virtualFile : file.getChildren()) {
          if (TypeScriptUtil.isDefinitionFile(virtualFile)) {
            return true;
          }
          if (PackageJsonUtil.isPackageJsonFile(virtualFile)) {
            packageJson = virtualFile;
          }
        }
        if (packageJson != null) {
          return null != TypeScriptNodeModuleDirectorySearchProcessor.findTypingsField(packageJson);
        }
      }
      return false;
    };
    final Collection<CompletionModuleInfo> collection = NodeModuleSearchUtil.collectVisibleNodeModules(modules, project, requester);
    final Collection<CompletionModuleInfo> infos = ContainerUtil.filter(collection, condition);
    // Filtering happens before mapping, so the presized array matches the filtered count exactly.
    final CompletionModuleInfo[] infos_ = ContainerUtil.map2Array(infos, new CompletionModuleInfo[infos.size()], MAP_COMPLETION_MODULE);
    return infos_;
  }

  @Nullable
  private static String findTypingsFieldForData(@NotNull PackageJsonData data) {
    // When the package data reports typings, the data's default main path is returned as the entry
    // point. Otherwise the result is null, which callers treat as having no typings.
    return data.hasTypings() ? data.getDefaultMain() : null;
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement psiElement) throws IncorrectOperationException {
    return null;
  }

  /**
   * Plugs into the generic Node module directory search, replacing the extensions it tries and the
   * package.json field it reads.
   */
  public static class TypeScriptNodeModuleDirectorySearchProcessor extends NodeModuleDirectorySearchProcessor {

    /**
     * @deprecated use {@link #TypeScriptNodeModuleDirectorySearchProcessor()} instead
     */
    @ApiStatus.ScheduledForRemoval(inVersion = "2020.1")
    @Deprecated
    public TypeScriptNodeModuleDirectorySearchProcessor(Project project) {
      this();
    }

    public TypeScriptNodeModuleDirectorySearchProcessor() {}

    @Override
    protected String[] getExtensions() {
      return TypeScriptFileImportsResolver.TS_EXTENSIONS;
    }

    @Override
    protected String findPathInPackageJson(@NotNull final PackageJsonData data) {
      return findTypingsFieldForData(data);
    }

    @Nullable
    private static String findTypingsField(@NotNull final VirtualFile packageJson) {
      PackageJsonData data = PackageJsonUtil.getOrCreateData(packageJson);
      return findTypingsFieldForData(data);
    }

    @Nullable
    @Override
    public ResolvedModuleInfo loadDirectory(@Nullable VirtualFile moduleSourceRoot,
                                            @NotNull final VirtualFile dir,
                                            @NotNull final ModuleType type,
                                            final boolean respectPackageJson) {
      // Without an explicit source root, the directory being loaded serves as its own root.
      if (moduleSourceRoot == null) {
        moduleSourceRoot = dir;
      }
      // The typings path from package.json is tried first, with a trailing slash trimmed, so
      // "lib/" becomes "lib". If package.json is absent, declares no typings, or its path does not
      // resolve, the search falls through to "index" in the same directory.
      if (respectPackageJson) {
        final VirtualFile packageJson = dir.findChild("package.json");
        if (packageJson != null) {
          String main = findTypingsField(packageJson);
          if (main != null) {
            main = StringUtil.trimEnd(main, '/');
            final ResolvedModuleInfo info = doResolveModule(moduleSourceRoot, type, dir, main, true, false);
            if (info != null) return info;
          }
        }
      }
      return doResolveModule(moduleSourceRoot, type, dir, "index", false, false);
    }
  }
}
