/*
 * Declares the project-level service that reports which bundled TypeScript declaration files
 * apply, along with the file names used to look those files up. The static helpers fetch the
 * registered implementation through the service manager and delegate to it, so callers need only a
 * project.
 */
package com.intellij.lang.typescript.library;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TypeScriptLibraryProvider {
  @NotNull
  static TypeScriptLibraryProvider getService(@NotNull Project project) {
    return ServiceManager.getService(project, TypeScriptLibraryProvider.class);
  }

  String LIB_D_TS = "lib.d.ts";

  String LIB_ES6_D_TS = "lib.es6.d.ts";

  /**
   * The two base libraries: one of them is picked by language target, and both are skipped when
   * matching tsconfig lib names.
   */
  Collection<String> LIBS_D_TS = ContainerUtil.immutableSet(LIB_D_TS, LIB_ES6_D_TS);

  /**
   * Extra libraries loaded beside the base ones; one is added to a file's set only when a tsconfig
   * lists its short name, such as es2017.object.
   */
  Collection<String> LIBS_EXTENDED = ContainerUtil.immutableSet(
		  "lib.es2016.array.include.d.ts",
		  "lib.es2016.d.ts",
		  "lib.es2017.d.ts",
		  "lib.dom.iterable.d.ts",
		  "lib.es2017.object.d.ts",
		  "lib.es2017.sharedmemory.d.ts"
  );

  /**
   * Another set of declaration file names; a few of them, such as lib.es2016.d.ts, also appear in
   * LIBS_EXTENDED.
   */
  Collection<String> FILES_FROM_TYPESCRIPT = ContainerUtil.immutableSet("lib.core.d.ts",
          "lib.core.es6.d.ts",
          "lib.core.es7.d.ts",
          "lib.webworker.d.ts",
          "lib.es5.d.ts",
          "lib.es7.d.ts",
          "lib.es2015.d.ts",
		  "lib.es2016.d.ts",
		  "lib.dom.iterable.d.ts",
		  "lib.es2017.d.ts",

          "lib.es2015.core.d.ts",
		  "lib.es2016.core.d.ts",
		  "lib.es2017.core.d.ts",
          "typescriptServices.d.ts"
          , "lib.scriptHost.d.ts"
         );

  String REACT_D_TS = "react.d.ts";

  /**
   * The result may differ per file, depending on the tsconfig files that include the given file.
   */
  @NotNull
  Set<VirtualFile> getPredefinedLibraries(@NotNull VirtualFile file);

  @NotNull
  Set<VirtualFile> getAllPredefinedLibraries();

  @NotNull
  static Set<VirtualFile> getPredefinedLibraries(@NotNull Project project, @NotNull VirtualFile file) {
    return getService(project).getPredefinedLibraries(file);
  }

  @NotNull
  static Set<VirtualFile> getAllPredefinedLibraries(@NotNull Project project) {
    return getService(project).getAllPredefinedLibraries();
  }

  /** Every library file of the project: the predefined ones. */
  @NotNull
  static Set<VirtualFile> getAllLibraries(@NotNull Project project) {
    return getAllPredefinedLibraries(project);
  }

  /** Library files the user added beside the predefined ones: none unless the provider keeps them. */
  @NotNull
  default Set<VirtualFile> getAllCustomLibraries() {
    return Set.of();
  }

  /** True when the name is that of a library file the provider loads. */
  default boolean isLibraryFileName(@NotNull String fileName) {
    // Compares names only, so a file matches whenever its name equals a predefined library's,
    // whatever folder it is in.
    return getAllPredefinedLibraries().stream().anyMatch(file -> file.getName().equals(fileName));
  }

  /** True when the file is one of the predefined library files the IDE bundles. */
  static boolean checkLibraryFile(@NotNull Project project, @Nullable VirtualFile file) {
    return file != null && getAllPredefinedLibraries(project).contains(file);
  }
}
