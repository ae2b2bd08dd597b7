// Stand-in for the host: helpers about the languages of files.
package com.intellij.lang;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LanguageUtil {
  private LanguageUtil() {
  }

  /** The language the file's PSI is built in: the language of its file type, if it has one. */
  public static @Nullable Language getLanguageForPsi(@NotNull Project project, @Nullable VirtualFile file) {
    if (file == null) return null;
    FileType type = file.getFileType();
    return type instanceof LanguageFileType ? ((LanguageFileType)type).getLanguage() : null;
  }

  /** The same, for a file of the given type. */
  public static @Nullable Language getLanguageForPsi(@NotNull Project project, @Nullable VirtualFile file, @Nullable FileType fileType) {
    return fileType instanceof LanguageFileType ? ((LanguageFileType)fileType).getLanguage() : getLanguageForPsi(project, file);
  }

  /** Whether the two tokens may stand side by side; no relexing is done here, so they always may. */
  public static @NotNull ParserDefinition.SpaceRequirements canStickTokensTogetherByLexer(@NotNull ASTNode left, @NotNull ASTNode right,
                                                                                        @NotNull com.intellij.lexer.Lexer lexer) {
    return ParserDefinition.SpaceRequirements.MAY;
  }
}
