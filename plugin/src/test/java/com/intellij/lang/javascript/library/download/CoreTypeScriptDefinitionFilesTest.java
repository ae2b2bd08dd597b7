/*
 * Checks downloading a typings file set. The files are copied into the global types folder for the
 * set's name and the completion callback runs once. A library named @types/ followed by that name
 * is registered and associated with the project. When nothing arrives, neither the callback nor
 * the library appears.
 */
package com.intellij.lang.javascript.library.download;

import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.typescript.library.download.TypeScriptDefinitionFilesDirectory;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.download.DownloadableFileDescription;
import com.intellij.util.download.DownloadableFileSetDescription;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** Downloading a set of definition files: the files land in the global types folder and an "@types/name" library is made. */
class CoreTypeScriptDefinitionFilesTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  private static DownloadableFileSetDescription typings(String name, List<String> urls) {
    return new DownloadableFileSetDescription() {
      @Override
      public @NotNull String getName() {
        return name;
      }

      @Override
      public @NotNull String getVersionString() {
        return "@types";
      }

      @Override
      public @NotNull List<? extends DownloadableFileDescription> getFiles() {
        return urls.stream().map(url -> (DownloadableFileDescription)() -> url).toList();
      }
    };
  }

  @Test
  void downloadedFilesKeepTheirNamesAndMakeTheMappedTypesLibrary(@TempDir Path source) throws Exception {
    // The source files are addressed by their file URIs.
    String index = Files.writeString(source.resolve("index.d.ts"), "export declare const a: number;").toUri().toString();
    String util = Files.writeString(source.resolve("util.d.ts"), "export declare const b: string;").toUri().toString();
    File target = new File(TypeScriptDefinitionFilesDirectory.getGlobalTypesTargetPath("core-typings-demo"));
    // The target is cleared first so that the listing below holds only this download's files.
    FileUtil.delete(target);
    AtomicInteger created = new AtomicInteger();
    try {
      // index appears twice in the URL list, yet the folder ends with two files and the callback
      // is counted once.
      TypeScriptDefinitionFilesRootsProvider.LibraryCreator.downloadTypesLibrary(
        project, typings("core-typings-demo", List.of(index, util, index)), null, created::incrementAndGet);

      assertEquals(Set.of("index.d.ts", "util.d.ts"), Set.of(target.list()));
      assertEquals(1, created.get());
      assertNotNull(JSLibraryManager.getInstance(project).getLibraryByName("@types/core-typings-demo"));
      assertTrue(JSLibraryMappings.getInstance(project).isAssociatedWithProject("@types/core-typings-demo"));
    }
    finally {
      // Removed even when an assertion fails, so a later run starts with an empty folder.
      FileUtil.delete(target);
    }
  }

  @Test
  void nothingArrivedMakesNoLibrary(@TempDir Path source) {
    // The URI names a file that was never written.
    String missing = source.resolve("absent.d.ts").toUri().toString();
    AtomicInteger created = new AtomicInteger();
    TypeScriptDefinitionFilesRootsProvider.LibraryCreator.downloadTypesLibrary(
      project, typings("core-typings-missing", List.of(missing)), null, created::incrementAndGet);

    // With no file arriving, the callback never runs and no @types library is registered.
    assertEquals(0, created.get());
    assertNull(JSLibraryManager.getInstance(project).getLibraryByName("@types/core-typings-missing"));
  }
}
