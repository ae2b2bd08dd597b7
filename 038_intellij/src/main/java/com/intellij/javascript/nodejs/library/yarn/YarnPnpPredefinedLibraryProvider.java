/*
 * Contributes one predefined scripting library for each pnp file reported by YarnPnpManager. Files
 * that produce no synthetic library or no library name are skipped. Each library wraps the file's
 * synthetic library, adds no global-definition files, and maps by default to the directory that
 * holds the pnp file.
 */
package com.intellij.javascript.nodejs.library.yarn;

import com.intellij.lang.javascript.library.JSPredefinedLibraryProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.SyntheticLibrary;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import com.intellij.webcore.libraries.ScriptingLibraryModelBackedBySyntheticLibrary;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class YarnPnpPredefinedLibraryProvider extends JSPredefinedLibraryProvider {

  @NotNull
  @Override
  public ScriptingLibraryModel[] getPredefinedLibraries(@NotNull Project project) {
    // mapNotNull drops the files whose lambda returns null, so the resulting array may be shorter
    // than the manager's file list or even empty.
    List<YarnPnpScriptingLibrary> libs = ContainerUtil.mapNotNull(YarnPnpManager.getInstance(project).getPnpFiles(), file -> {
      YarnPnpSyntheticLibrary library = file.createLibrary();
      String libraryName = file.getLibraryName();
      return library != null && libraryName != null ? new YarnPnpScriptingLibrary(file, libraryName, library) : null;
    });
    return ScriptingLibraryModel.toArray(libs);
  }

  private static class YarnPnpScriptingLibrary extends ScriptingLibraryModelBackedBySyntheticLibrary {
    /**
     * Kept so getDefaultMappings can reach the pnp file's parent directory.
     */
    private final YarnPnpFile myFile;
    private final SyntheticLibrary mySyntheticLibrary;

    YarnPnpScriptingLibrary(@NotNull YarnPnpFile file,
                            @NotNull String libraryName,
                            @NotNull SyntheticLibrary syntheticLibrary) {
      // No URLs are passed; the library's contents come from the synthetic library rather than
      // from URL roots.
      super(libraryName, ArrayUtilRt.EMPTY_STRING_ARRAY, ScriptingLibraryModel.LibraryLevel.PREDEFINED, false);
      myFile = file;
      mySyntheticLibrary = syntheticLibrary;
    }

    @NotNull
    @Override
    public Set<VirtualFile> getSourceFiles() {
      // Returns the superclass's set unchanged.
      Set<VirtualFile> superSourceFiles = super.getSourceFiles();
      return superSourceFiles;
    }

    @Override
    public void collectFilesWithGlobalDefinitions(@NotNull Collection<VirtualFile> result) {
      // no files with global definitions are contributed
    }

    @Override
    public boolean shouldIndexSourcesWithoutMappings() {
      // Returns false, which declines indexing of sources that have no mappings.
      return false;
    }

    @NotNull
    @Override
    public List<VirtualFile> getDefaultMappings() {
      // maps to the directory containing the pnp file
      return Collections.singletonList(myFile.getPnpFile().getParent());
    }

    @Nullable
    @Override
    public SyntheticLibrary getSyntheticLibrary() {
      // Returns the library created from YarnPnpFile.createLibrary, which the provider has already
      // checked is not null.
      return mySyntheticLibrary;
    }
  }
}
