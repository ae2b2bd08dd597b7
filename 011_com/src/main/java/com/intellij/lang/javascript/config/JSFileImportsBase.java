/*
 * Common base for import graphs: it holds the project, the include checker, the resolve context
 * and the file resolver, taken either from a JSConfig or from a JSSimpleFileInclude. It routes
 * resolveFile and includesInPattern to them, while subclasses supply getRootFiles and getOutFiles.
 */
package com.intellij.lang.javascript.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public abstract class JSFileImportsBase implements JSFileImports {
  @NotNull protected final Project myProject;
  @NotNull private final JSFileImportsResolver myResolver;
  @NotNull protected final JSFileInclude myChecker;
  @NotNull protected final JSImportResolveContext myContext;

  public JSFileImportsBase(@NotNull Project project, @NotNull JSConfig config) {
    this(project, config.getInclude(),
         config.getResolveContext(),
         config.getImportResolver());
  }

  public JSFileImportsBase(@NotNull Project project,
                           @NotNull JSSimpleFileInclude include) {
    this(project, include, include.getResolveContext(), include.getImportResolver());
  }

  public JSFileImportsBase(@NotNull Project project,
                           @NotNull JSFileInclude checker,
                           @NotNull JSImportResolveContext context,
                           @NotNull JSFileImportsResolver resolver) {
    myProject = project;
    myChecker = checker;
    myContext = context;
    myResolver = resolver;
  }

  @Override
  @Nullable
  public final VirtualFile resolveFile(@NotNull final String normalizedModulePath, @NotNull final VirtualFile containingFile) {
    // Subclasses resolve module paths only through this method, because the resolver field is
    // private.
    return myResolver.resolveFileModule(normalizedModulePath, containingFile);
  }

  public final boolean equals(Object o) {
    if (this == o) return true;
    // Equality requires the same runtime class plus equal context and checker; the resolver and
    // project are not compared, so instances that differ only in resolver are equal.
    if (o == null || getClass() != o.getClass()) return false;

    JSFileImportsBase that = (JSFileImportsBase)o;

    if (!myContext.equals(that.myContext)) return false;
    if (!myChecker.equals(that.myChecker)) return false;

    return true;
  }

  @Override
  public @NotNull Project getProject() {
    return myProject;
  }

  @Override
  public final boolean includesInPattern(@NotNull VirtualFile file) {
    return myChecker.accept(file);
  }

  public final int hashCode() {
    // Hashes the same two fields that equals compares, which keeps hashCode consistent with
    // equals.
    int result = myChecker.hashCode();
    result = 31 * result + myContext.hashCode();
    return result;
  }

}
