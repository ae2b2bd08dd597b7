package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.config.JSFileImports;
import com.intellij.lang.javascript.config.JSFileImportsImpl;
import com.intellij.lang.javascript.config.JSSimpleFileInclude;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.CommonProcessors;
import org.jetbrains.annotations.NotNull;

import java.util.HashSet;
import java.util.Set;

/**
 * Makes the import structures of files that no config covers: a file alone (with the types of its closest node_modules
 * folder), or a file seen together with the TypeScript files of the project.
 */
public final class JSFileImportsFactory {
  private JSFileImportsFactory() {
  }

  /** The file is the root, besides the types under the {@code @types} folder of its closest node_modules folder. */
  @NotNull
  public static JSFileImports createFileScopeImports(@NotNull Project project, @NotNull VirtualFile file) {
    TypeScriptImportResolveContext context = new TypeScriptImportSimpleResolveContextImpl(file);
    TypeScriptFileImportsResolver resolver = TypeScriptImportsResolverProvider.getResolver(project, context, file);
    return new JSFileImportsImpl(project, new JSSimpleFileInclude(file, resolver, TypeScriptConfigUtil.finDefaultTypesDirectory(file), context));
  }

  /** As {@link #createFileScopeImports}, and every file of the project that the file's resolver handles is a root too. */
  @NotNull
  public static JSFileImports createProjectScopeImports(@NotNull Project project, @NotNull VirtualFile file) {
    TypeScriptImportResolveContext context = new TypeScriptImportSimpleResolveContextImpl(file);
    TypeScriptFileImportsResolver resolver = TypeScriptImportsResolverProvider.getResolver(project, context, file);
    return new JSFileImportsImpl(project, new ProjectScopeFileInclude(project, file, resolver, TypeScriptConfigUtil.finDefaultTypesDirectory(file), context));
  }

  /** The file's include widened to the project: the project's own files are accepted and are roots. */
  private static final class ProjectScopeFileInclude extends JSSimpleFileInclude {
    private final Project myProject;
    private final TypeScriptFileImportsResolver myResolver;

    ProjectScopeFileInclude(@NotNull Project project,
                            @NotNull VirtualFile file,
                            @NotNull TypeScriptFileImportsResolver resolver,
                            VirtualFile typesRoot,
                            @NotNull TypeScriptImportResolveContext context) {
      super(file, resolver, typesRoot, context);
      myProject = project;
      myResolver = resolver;
    }

    @Override
    public boolean accept(@NotNull VirtualFile file) {
      return super.accept(file) || GlobalSearchScope.projectScope(myProject).contains(file);
    }

    @Override
    public @NotNull Set<VirtualFile> getRootFiles(@NotNull Project project) {
      Set<VirtualFile> result = new HashSet<>(super.getRootFiles(project));
      myResolver.processAllFilesInScope(GlobalSearchScope.projectScope(project), new CommonProcessors.CollectProcessor<>(result));
      return result;
    }
  }
}
