/*
 * Answers import questions for one TypeScript source context: which root files belong to it,
 * whether a file matches its include pattern, what file a module name resolves to, and which files
 * a given file references. The static factory chooses between a tsconfig-backed setup and a
 * single-file setup, and every constructor chains down to the last one, which stores an include
 * checker, a resolve context and a resolver. getOutFiles gathers raw reference paths, either from
 * the PSI for library files or from the file include index, and runs each one through resolveFile.
 * Equality and hashing use only the checker and the context.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.ecmascript6.index.ES6FileIncludeProvider;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.tsconfig.checkers.TypeScriptSimpleFileInclude;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.include.FileIncludeIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptFileImportsImpl implements TypeScriptFileImports {

  @NotNull private final Project myProject;
  @NotNull private final TypeScriptFileImportsResolver myResolver;
  @NotNull private final TypeScriptFileInclude myChecker;
  @NotNull private final TypeScriptImportResolveContext myContext;

  @Nullable
  public static TypeScriptFileImportsImpl createFileImports(@NotNull PsiElement context) {
    // The original file is used so that a copied PSI file maps back to the file it came from;
    // without a virtual file nothing can be resolved, so null is returned.
    final PsiFile psiFile = context.getContainingFile().getOriginalFile();
    final VirtualFile file = psiFile.getVirtualFile();
    if (file == null) {
      return null;
    }
    final Project project = context.getProject();
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(psiFile);
    // With no tsconfig covering the file, the file alone defines both the include set and the
    // resolve context.
    return config == null ? new TypeScriptFileImportsImpl(project, file) : new TypeScriptFileImportsImpl(project, config);
  }

  public TypeScriptFileImportsImpl(@NotNull Project project, @NotNull TypeScriptConfig config) {
    this(project, config.getInclude(), config.getResolveContext(), TypeScriptImportsResolverProvider.getResolver(project, config));
  }

  public TypeScriptFileImportsImpl(@NotNull Project project, @NotNull VirtualFile file) {
    // In the single-file setup, the same file serves as the include root, the resolver location
    // and the basis of the resolve context.
    this(project, new TypeScriptSimpleFileInclude(file), file, new TypeScriptImportSimpleResolveContextImpl(file));
  }

  public TypeScriptFileImportsImpl(@NotNull Project project,
                                   @NotNull TypeScriptFileInclude checker,
                                   @NotNull VirtualFile file,
                                   @NotNull TypeScriptImportResolveContext context) {
    // The resolver comes from the first registered provider that accepts this context, or from the
    // built-in default.
    this(project, checker, context, TypeScriptImportsResolverProvider.getResolver(project, context, file));
  }

  public TypeScriptFileImportsImpl(@NotNull Project project,
                                   @NotNull TypeScriptFileInclude checker,
                                   @NotNull TypeScriptImportResolveContext context,
                                   @NotNull TypeScriptFileImportsResolver resolver) {
    myProject = project;
    myChecker = checker;
    myContext = context;
    myResolver = resolver;
  }

  @NotNull
  @Override
  public Set<VirtualFile> getRootFiles() {
    return myChecker.getRootFiles(myProject);
  }

  @NotNull
  public TypeScriptFileImportsResolver getResolver() {
    return myResolver;
  }

  @Override
  @Nullable
  public VirtualFile resolveFile(@NotNull String moduleName, @NotNull VirtualFile containingFile) {
    return myResolver.resolveFileModule(moduleName, containingFile);
  }

  @Override
  public boolean includesInPattern(@NotNull VirtualFile file) {
    return myChecker.accept(file);
  }

  @NotNull
  @Override
  public Set<VirtualFile> getOutFiles(@NotNull VirtualFile file) {
    // Callers must hold read access; checkCanceled lets a cancelled progress stop the index or PSI
    // walk early.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    ProgressManager.checkCanceled();

    // Library files are not indexed for includes, so their referenced paths are read from the PSI
    if (TypeScriptLibraryProvider.checkLibraryFile(myProject, file)) {
      PsiFile psiFile = PsiManager.getInstance(myProject).findFile(file);
      if (psiFile instanceof JSFile) {
        Set<String> paths = ((JSFile)psiFile).getReferencedPaths();
        // Each referenced path is preprocessed before resolving, and paths that do not resolve are
        // dropped; collecting into a set merges references that resolve to the same file.
        return paths.isEmpty()
               ? Collections.emptySet()
               : paths.stream()
                      .map(el -> resolveFile(ES6FileIncludeProvider.preProcessPath(el), file))
                      .filter((el) -> el != null)
                      .collect(Collectors.toSet());
      }
      else {
        return Collections.emptySet();
      }
    }
    // The index is queried over the whole project scope, and every include path is resolved
    // relative to the file that contains it.
    return FileIncludeIndex.getIncludes(file, GlobalSearchScope.allScope(myProject))
      .stream()
      .map(el -> resolveFile(el.path, file))
      .filter(el -> el != null)
      .collect(Collectors.toSet());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes means an instance is never equal to an instance of a subclass.
    if (o == null || getClass() != o.getClass()) return false;

    TypeScriptFileImportsImpl that = (TypeScriptFileImportsImpl)o;

    // Project and resolver are left out, so two instances with equal context and checker compare
    // equal even when they hold different resolvers.
    if (!myContext.equals(that.myContext)) return false;
    if (!myChecker.equals(that.myChecker)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal instances get equal hash codes.
    int result = myChecker.hashCode();
    result = 31 * result + myContext.hashCode();
    return result;
  }
}
