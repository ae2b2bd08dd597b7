/*
 * Resolves AspectJ path entries against the IDE's library tables and module manager, and builds
 * entries back from libraries and modules. mapEntries walks a list of entries and picks a lookup
 * by the entry's subtype: the application library table, the project library table or the
 * project's module manager, each searched by the entry's name. Only hits that pass isJavaLibrary
 * or isJavaModule are kept. The two create methods go the other way, turning a Library or Module
 * into an entry that carries just its name. Context supplies the project for the project-level
 * lookups.
 */
package com.intellij.lang.aspectj.build.config;

import com.intellij.openapi.module.JavaModuleType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.impl.libraries.LibraryEx;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AjIdeaPathEntries {

  /**
   * Carries the project for project-level lookups; built from a module it also keeps that module
   * and takes the project from it, while the project constructor leaves the module null.
   */
  public static class Context {
    private final Project myProject;
    private final Module myModule;

    public Context(@NotNull final Project project) {
      myProject = project;
      myModule = null;
    }

    public Context(@NotNull final Module module) {
      myProject = module.getProject();
      myModule = module;
    }

    @NotNull
    public Project getProject() {
      return myProject;
    }

    @Nullable
    public Module getModule() {
      return myModule;
    }
  }

  /**
   * Converts {@link com.intellij.lang.aspectj.build.config.AjPathEntries.Entry} to Idea-specific
   * (currently only {@link com.intellij.openapi.module.Module} and {@link com.intellij.openapi.roots.libraries.Library}).
   */
  @NotNull
  public static Map<AjPathEntries.Entry, Object> mapEntries(@NotNull List<AjPathEntries.Entry> entries, @NotNull Context context) {
    Map<AjPathEntries.Entry, Object> map = ContainerUtil.newHashMap();
    // Entries that find nothing, find a non-Java library or module, or are of any other subtype
    // are left out, so the map can be smaller than the list.
    for (AjPathEntries.Entry entry : entries) {
      if (entry instanceof AjPathEntries.AppLibraryEntry) {
        LibraryTable table = LibraryTablesRegistrar.getInstance().getLibraryTable();
        // A name with no library gives null here, which isJavaLibrary rejects because instanceof
        // is false for null.
        final Library library = table.getLibraryByName(entry.getName());
        if (isJavaLibrary(library)) {
          map.put(entry, library);
        }
      }
      else if (entry instanceof AjPathEntries.ProjectLibraryEntry) {
        LibraryTable table = LibraryTablesRegistrar.getInstance().getLibraryTable(context.getProject());
        final Library library = table.getLibraryByName(entry.getName());
        if (isJavaLibrary(library)) {
          map.put(entry, library);
        }
      }
      else if (entry instanceof AjPathEntries.ModuleEntry) {
        ModuleManager moduleManager = ModuleManager.getInstance(context.getProject());
        final Module module = moduleManager.findModuleByName(entry.getName());
        if (isJavaModule(module)) {
          map.put(entry, module);
        }
      }
    }

    return map;
  }

  @NotNull
  public static AjPathEntries.Entry create(@NotNull Library library) {
    // The table level alone picks the entry subtype; a library from a table at any other level
    // makes this method throw IllegalArgumentException.
    final String level = library.getTable().getTableLevel();
    final AjPathEntries.Entry entry;

    if (LibraryTablesRegistrar.APPLICATION_LEVEL.equals(level)) {
      entry = new AjPathEntries.AppLibraryEntry();
    }
    else if (LibraryTablesRegistrar.PROJECT_LEVEL.equals(level)) {
      entry = new AjPathEntries.ProjectLibraryEntry();
    }
    else {
      throw new IllegalArgumentException("Unknown level: " + level + " (" + library + ")");
    }

    entry.setName(library.getName());
    return entry;
  }

  @NotNull
  public static AjPathEntries.Entry create(@NotNull Module module) {
    final AjPathEntries.Entry entry = new AjPathEntries.ModuleEntry();
    entry.setName(module.getName());
    return entry;
  }

  public static boolean isJavaLibrary(@Nullable Library library) {
    // Counts as Java only when it is a LibraryEx with no kind set, so null and any library with a
    // kind are rejected.
    return library instanceof LibraryEx && ((LibraryEx)library).getKind() == null;
  }

  public static boolean isJavaModule(@Nullable Module module) {
    // A null module short-circuits to false before ModuleType.get is called.
    return module != null && ModuleType.get(module) instanceof JavaModuleType;
  }
}
