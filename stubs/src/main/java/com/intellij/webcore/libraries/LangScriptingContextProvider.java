// Stand-in for the host: the base of what a scripting language hands to the host's library support (language, library kind, manager, downloads).
package com.intellij.webcore.libraries;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.libraries.PersistentLibraryKind;
import com.intellij.util.download.DownloadableFileSetDescription;
import com.intellij.webcore.ScriptingFrameworkDescriptor;
import org.jetbrains.annotations.NotNull;

import java.util.List;

@SuppressWarnings("rawtypes")
public abstract class LangScriptingContextProvider {
  public abstract @NotNull Language getLanguage();

  public abstract PersistentLibraryKind getLibraryKind();

  public abstract ScriptingLibraryManager getLibraryManager(Project project);

  /** Drops the descriptions of libraries the project has already: none are dropped here. */
  public void filterExistingLibraries(@NotNull Project project, @NotNull List<? extends DownloadableFileSetDescription> descriptions) {
  }

  /** The frameworks whose libraries the language knows: none here. */
  public ScriptingFrameworkDescriptor[] getSupportedFrameworks(Project project) {
    return new ScriptingFrameworkDescriptor[0];
  }

  /** The name a downloaded file set gets as a library: the set's name. */
  protected static @NotNull String getIdeLibraryName(@NotNull DownloadableFileSetDescription description) {
    return description.getName();
  }
}
