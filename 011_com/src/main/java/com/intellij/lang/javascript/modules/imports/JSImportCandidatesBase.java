package com.intellij.lang.javascript.modules.imports;

import com.intellij.lang.javascript.modules.JSImportPlaceInfo;
import com.intellij.lang.javascript.modules.imports.providers.JSImportCandidatesProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;
import java.util.function.Predicate;

/** A source of import candidates for one place: the names it knows and the candidates for a name. */
public abstract class JSImportCandidatesBase implements JSImportCandidatesProvider {
  /** Takes the candidates a provider finds for a name. */
  public interface JSCandidatesProcessor {
    void processCandidate(@NotNull JSImportCandidate candidate);
  }

  protected final @NotNull JSImportPlaceInfo myPlaceInfo;

  protected JSImportCandidatesBase(@NotNull JSImportPlaceInfo placeInfo) {
    myPlaceInfo = placeInfo;
  }

  /** The content root holding the place's file; null for a file outside the project's content. */
  protected static @Nullable VirtualFile getStructureModuleRoot(@NotNull JSImportPlaceInfo placeInfo) {
    VirtualFile file = placeInfo.getFile();
    return file == null ? null : ProjectFileIndex.getInstance(placeInfo.getPlace().getProject()).getContentRootForFile(file);
  }

  /** Where the project's own imports are looked up: under the root, or the whole project without one. */
  protected static @NotNull GlobalSearchScope createProjectImportsScope(@NotNull JSImportPlaceInfo placeInfo, @Nullable VirtualFile root) {
    Project project = placeInfo.getPlace().getProject();
    return root == null ? GlobalSearchScope.projectScope(project) : GlobalSearchScopes.directoryScope(project, root, true);
  }

  /** Hands every candidate for the name to the processor. */
  @Override
  public abstract void processCandidates(@NotNull String name, @NotNull JSCandidatesProcessor processor);

  /** The names this provider knows that pass the filter. */
  @Override
  public abstract @NotNull Set<String> getNames(@NotNull Predicate<? super String> keyFilter);
}
