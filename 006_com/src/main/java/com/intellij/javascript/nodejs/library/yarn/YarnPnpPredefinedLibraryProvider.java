/*
 * For each Yarn PnP file known to the project's YarnPnpManager, builds a predefined JavaScript
 * scripting library model. A model is created only when the file yields both a synthetic library
 * and a library name. Each model wraps that synthetic library and the PnP file it came from. Its
 * default mapping is the directory holding the PnP file, and it declines to index sources that no
 * mapping covers. The list is rebuilt on every call, so createLibrary runs once per PnP file per
 * request.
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

/**
 * Provides predefined library {@link YarnPnpScriptingLibrary} for each PnP file
 * that has an associated library name and synthetic library.
 */
public class YarnPnpPredefinedLibraryProvider extends JSPredefinedLibraryProvider {
  @NotNull
  @Override
  public ScriptingLibraryModel[] getPredefinedLibraries(@NotNull Project project) {
    List<YarnPnpScriptingLibrary> libs = ContainerUtil.mapNotNull(YarnPnpManager.getInstance(project).getPnpFiles(),
                                                                  file -> {
                                                                    YarnPnpSyntheticLibrary library = file.createLibrary();
                                                                    String libraryName = file.getLibraryName();

                                                                    // Both values must be non-null; a PnP file missing
                                                                    // either is dropped by mapNotNull rather than
                                                                    // producing a model with a null name or library.
                                                                    return library != null && libraryName != null
                                                                           ? new YarnPnpScriptingLibrary(file, libraryName, library)
                                                                           : null;
                                                                  });

    return ScriptingLibraryModel.toArray(libs);
  }

  /**
   * Library model bound to one PnP file and its synthetic library, both kept for the model's
   * lifetime.
   */
  private static class YarnPnpScriptingLibrary extends ScriptingLibraryModelBackedBySyntheticLibrary {
    private final YarnPnpFile myFile;
    private final SyntheticLibrary mySyntheticLibrary;

    YarnPnpScriptingLibrary(@NotNull YarnPnpFile file, @NotNull String libraryName, @NotNull SyntheticLibrary syntheticLibrary) {
      // The model is registered at predefined level, with an empty string array and a false flag
      // passed to the base constructor.
      super(libraryName, ArrayUtilRt.EMPTY_STRING_ARRAY, LibraryLevel.PREDEFINED, false);
      myFile = file;
      mySyntheticLibrary = syntheticLibrary;
    }

    @NotNull
    @Override
    public Set<VirtualFile> getSourceFiles() {
      return super.getSourceFiles();
    }

    /**
     * Intentionally adds nothing to the result collection.
     */
    @Override
    public void collectFilesWithGlobalDefinitions(@NotNull Collection<VirtualFile> result) {
    }

    @Override
    public boolean shouldIndexSourcesWithoutMappings() {
      // Returning false means this library's sources are not indexed unless some mapping covers
      // them.
      return false;
    }

    @NotNull
    @Override
    public List<VirtualFile> getDefaultMappings() {
      // The directory that contains the PnP file is the default scope for this library, so code
      // under that directory sees it without explicit configuration.
      return Collections.singletonList(myFile.getPnpFile().getParent());
    }

    @Nullable
    @Override
    public SyntheticLibrary getSyntheticLibrary() {
      return mySyntheticLibrary;
    }
  }
}
