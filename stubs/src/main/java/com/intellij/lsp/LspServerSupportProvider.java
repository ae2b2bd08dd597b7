// Stand-in for the host: tells which language server serves a file (registered as com.intellij.lsp.serverSupportProvider by language).
package com.intellij.lsp;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface LspServerSupportProvider {
  @NotNull LspServerDescriptor getServerDescriptor(@NotNull Project project, @NotNull VirtualFile file);

  /** The providers registered for the language and its base languages. */
  static @NotNull Collection<LspServerSupportProvider> getProviders(@NotNull Language language) {
    return new LanguageExtension<LspServerSupportProvider>("com.intellij.lsp.serverSupportProvider").allForLanguage(language);
  }
}
