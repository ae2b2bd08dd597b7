// Stand-in for the host: creates PSI files from text (parsed where the descriptor registers a parser definition for the
// language; XML by the JDK's parser).
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public class PsiFileFactory {
  private static final PsiFileFactory ourInstance = new PsiFileFactory();

  public static PsiFileFactory getInstance(Project project) {
    return ourInstance;
  }

  /** A file of the type of the name holding the text: an XML file holds its parsed tree (null where the text is no XML). */
  public PsiFile createFileFromText(String name, String text) {
    com.intellij.openapi.fileTypes.FileType type = com.intellij.openapi.fileTypes.FileTypeRegistry.getInstance().getFileTypeByFileName(name);
    return type == com.intellij.ide.highlighter.XmlFileType.INSTANCE ? com.intellij.psi.impl.source.xml.XmlFileImpl.parse(name, text)
                                                                     : createFileFromText(name, type, text);
  }

  /** A file of the language's parser definition, or else a file holding the text as it is. */
  public PsiFile createFileFromText(@org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull com.intellij.openapi.fileTypes.FileType fileType,
                                    @org.jetbrains.annotations.NotNull CharSequence text, long modificationStamp, boolean eventSystemEnabled) {
    if (fileType instanceof com.intellij.openapi.fileTypes.LanguageFileType) {
      PsiFile parsed = createFileFromText(name, ((com.intellij.openapi.fileTypes.LanguageFileType)fileType).getLanguage(), text);
      if (parsed != null) return parsed;
    }
    return new PsiFile() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public String getText() {
        return text.toString();
      }

      @Override
      public com.intellij.openapi.fileTypes.FileType getFileType() {
        return fileType;
      }
    };
  }

  public PsiFile createFileFromText(@org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull com.intellij.openapi.fileTypes.FileType fileType,
                                    @org.jetbrains.annotations.NotNull CharSequence text) {
    return createFileFromText(name, fileType, text, 0, false);
  }

  /** A file of the language holding the text, under a made-up name. */
  public PsiFile createFileFromText(@org.jetbrains.annotations.NotNull com.intellij.lang.Language language,
                                    @org.jetbrains.annotations.NotNull CharSequence text) {
    return createFileFromText("_Dummy_", language, text);
  }

  /** A file of the language holding the text, made by the parser definition the descriptor registers for it (null without one). */
  public PsiFile createFileFromText(@org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull com.intellij.lang.Language language,
                                    @org.jetbrains.annotations.NotNull CharSequence text) {
    com.intellij.lang.ParserDefinition definition = com.intellij.lang.LanguageParserDefinitions.INSTANCE.forLanguage(language);
    return definition == null ? null : definition.createFile(new FileViewProvider() {
      @Override
      public @org.jetbrains.annotations.NotNull CharSequence getContents() {
        return text;
      }

      /** The file in memory that holds the text, of the type of its name. */
      private final com.intellij.openapi.vfs.VirtualFile myFile =
        new com.intellij.testFramework.LightVirtualFile(name, com.intellij.openapi.fileTypes.FileTypeRegistry.getInstance().getFileTypeByFileName(name), text);

      @Override
      public com.intellij.openapi.vfs.VirtualFile getVirtualFile() {
        return myFile;
      }
    });
  }
}
