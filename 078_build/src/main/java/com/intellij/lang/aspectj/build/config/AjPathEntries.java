package com.intellij.lang.aspectj.build.config;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.library.JpsLibrary;
import org.jetbrains.jps.model.module.JpsModule;

/**
 * Aspect-path entries, stored by name: an application library, a project library or a module.
 * In the build process an entry resolves against the project whose settings hold it.
 */
public class AjPathEntries {
  public abstract static class Entry {
    private String myName;
    @Nullable JpsProject myProject;

    public String getName() {
      return myName;
    }

    public void setName(String name) {
      myName = name;
    }
  }

  public abstract static class LibraryEntry extends Entry {
    /** The library of this name among the project's libraries. */
    public @Nullable JpsLibrary resolve() {
      if (myProject == null) return null;
      for (JpsLibrary library : myProject.getLibraries()) {
        if (library.getName().equals(getName())) return library;
      }
      return null;
    }
  }

  public static class AppLibraryEntry extends LibraryEntry {
    /** The library of this name among the application-level libraries. */
    @Override
    public @Nullable JpsLibrary resolve() {
      if (myProject == null) return null;
      for (JpsLibrary library : myProject.getModel().getGlobal().getLibraryCollection().getLibraries()) {
        if (library.getName().equals(getName())) return library;
      }
      return null;
    }
  }

  public static class ProjectLibraryEntry extends LibraryEntry {
  }

  public static class ModuleEntry extends Entry {
    /** The module of this name in the project. */
    public @Nullable JpsModule resolve() {
      if (myProject == null) return null;
      for (JpsModule module : myProject.getModules()) {
        if (module.getName().equals(getName())) return module;
      }
      return null;
    }
  }
}
