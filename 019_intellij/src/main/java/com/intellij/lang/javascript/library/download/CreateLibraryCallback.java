package com.intellij.lang.javascript.library.download;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.download.DownloadableFileSetDescription;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Takes the downloaded files of a typings set and makes the global library named after the set
 * ("version/name"), associated with the project. The library holds no roots: the roots provider
 * finds the files in the global types folder by the library's name. Nothing is made when no file
 * arrived or a library of that name exists.
 */
final class CreateLibraryCallback implements Consumer<List<File>> {
  private final DownloadableFileSetDescription myDescription;
  private final Project myProject;
  private final @Nullable Runnable myOnLibraryCreated;

  CreateLibraryCallback(@NotNull DownloadableFileSetDescription description, @NotNull Project project, @Nullable Runnable onLibraryCreated) {
    myDescription = description;
    myProject = project;
    myOnLibraryCreated = onLibraryCreated;
  }

  @Override
  public void consume(List<File> files) {
    if (files.isEmpty()) {
      return;
    }
    WriteAction.run(() -> {
      ApplicationManager.getApplication().assertIsDispatchThread();
      String libName = TypeScriptDefinitionFilesRootsProvider.LibraryCreator.getNameForLibrary(myDescription);
      JSLibraryManager libraryManager = JSLibraryManager.getInstance(myProject);
      LibraryTable libraryTable = libraryManager.getLibraryTable(ScriptingLibraryModel.LibraryLevel.GLOBAL);
      if (libraryTable.getLibraryByName(libName) != null) {
        return;
      }
      libraryManager.createLibrary(libName, VirtualFile.EMPTY_ARRAY, VirtualFile.EMPTY_ARRAY, ArrayUtil.EMPTY_STRING_ARRAY,
                                   ScriptingLibraryModel.LibraryLevel.GLOBAL, false);
      JSLibraryMappings.getInstance(myProject).associate(null, libName);
      libraryManager.commitChanges();
      if (myOnLibraryCreated != null) {
        myOnLibraryCreated.run();
      }
    });
  }
}
