// Stand-in for the host: the view of a file in one language (its text read once, its tree made by the parser definition
// registered for the language, else the host's XML, properties, JSP or Haml file by its type, else a plain text file); its
// size checks, and a base for views a language makes itself.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleRootFileViewProvider implements FileViewProvider {
  private PsiManager myManager;
  private VirtualFile myVirtualFile;
  private Language myBaseLanguage;

  private SingleRootFileViewProvider() {
  }

  /** The language is the one of the file's type, if it has one. */
  public SingleRootFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile virtualFile, boolean eventSystemEnabled) {
    this(manager, virtualFile, eventSystemEnabled,
         com.intellij.lang.LanguageUtil.getLanguageForPsi(manager.getProject(), virtualFile));
  }

  public SingleRootFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile virtualFile, boolean eventSystemEnabled,
                                    @Nullable Language language) {
    myManager = manager;
    myVirtualFile = virtualFile;
    myBaseLanguage = language;
  }

  public static boolean fileSizeIsGreaterThan(@NotNull VirtualFile file, long maxBytes) {
    return file.getLength() > maxBytes;
  }

  /** This host loads the content of any file. */
  public static boolean isTooLargeForContentLoading(@NotNull VirtualFile file) {
    return false;
  }

  /** This host keeps no size limit to lift. */
  public static void doNotCheckFileSizeLimit(@NotNull VirtualFile file) {
  }

  public @NotNull PsiManager getManager() {
    return myManager;
  }

  @Override
  public @NotNull VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  public Language getBaseLanguage() {
    return myBaseLanguage;
  }

  /** The element at the offset in the tree of the language's kind (no trees here: none). */
  public @Nullable PsiElement findElementAt(int offset, @NotNull Class<? extends Language> lang) {
    return null;
  }

  private CharSequence myContents;
  private PsiFile myPsi;

  /** The file's text as it was when first asked for. */
  @Override
  public synchronized @NotNull CharSequence getContents() {
    if (myContents == null) {
      try {
        myContents = myVirtualFile instanceof com.intellij.testFramework.LightVirtualFile
                     ? ((com.intellij.testFramework.LightVirtualFile)myVirtualFile).getContent()
                     : new String(myVirtualFile.contentsToByteArray(), myVirtualFile.getCharset());
      }
      catch (java.io.IOException e) {
        myContents = "";
      }
    }
    return myContents;
  }

  /**
   * The file's tree in its base language; none in another. A file of no language is in the language of any: the host's
   * XML, properties, JSP or Haml file by its type (a text that is no well-formed XML and a file of another type are plain
   * text).
   */
  @Override
  public synchronized @Nullable PsiFile getPsi(@NotNull Language language) {
    if (language != (myBaseLanguage == null ? Language.ANY : myBaseLanguage)) return null;
    if (myPsi == null) {
      com.intellij.lang.ParserDefinition definition = com.intellij.lang.LanguageParserDefinitions.INSTANCE.forLanguage(language);
      com.intellij.openapi.fileTypes.FileType type = myVirtualFile.getFileType();
      myPsi = definition != null ? definition.createFile(this)
            : type == com.intellij.ide.highlighter.XmlFileType.INSTANCE ? com.intellij.psi.impl.source.xml.XmlFileImpl.parse(this)
            : type == com.intellij.lang.properties.PropertiesFileType.INSTANCE ? new com.intellij.lang.properties.psi.impl.PropertiesFileImpl(this)
            : type == com.intellij.ide.highlighter.JspFileType.INSTANCE ? createJspFile()
            : type == org.jetbrains.plugins.haml.HAMLFileType.HAML ? new HamlFile(this)
            : null;
      if (myPsi == null) myPsi = new PlainTextFile(this);
    }
    return myPsi;
  }

  /** The JSP plug-in's file (in the program here) over a view of this file's trees. */
  private @NotNull PsiFile createJspFile() {
    com.intellij.lang.jsp.JspxFileViewProvider view = new com.intellij.lang.jsp.JspxFileViewProvider() {
      @Override
      public PsiFile getPsi(Language language) {
        return SingleRootFileViewProvider.this.getPsi(language);
      }

      @Override
      public @NotNull VirtualFile getVirtualFile() {
        return myVirtualFile;
      }

      @Override
      public @NotNull CharSequence getContents() {
        return SingleRootFileViewProvider.this.getContents();
      }

      @Override
      public @NotNull PsiManager getManager() {
        return myManager;
      }
    };
    return (PsiFile)com.intellij.ide.plugins.PluginDescriptorRegistry.instantiate(
      com.intellij.ide.plugins.PluginDescriptorRegistry.loadClass("com.intellij.psi.impl.source.jsp.JspFileImpl"), view);
  }

  @Override
  public @NotNull java.util.Set<Language> getLanguages() {
    return java.util.Set.of(myBaseLanguage == null ? Language.ANY : myBaseLanguage);
  }

  /** A file that no parser definition reads: its text as it is. */
  private static final class PlainTextFile extends com.intellij.extapi.psi.PsiFileBase {
    PlainTextFile(@NotNull SingleRootFileViewProvider viewProvider) {
      super(viewProvider, Language.ANY);
    }
  }

  /** A file of the Haml plug-in: its text as it is. */
  private static final class HamlFile extends com.intellij.extapi.psi.PsiFileBase implements org.jetbrains.plugins.haml.psi.HAMLFile {
    HamlFile(@NotNull SingleRootFileViewProvider viewProvider) {
      super(viewProvider, org.jetbrains.plugins.haml.HAMLLanguage.INSTANCE);
    }
  }

  /** Told when the file's text was reloaded from disk. */
  public void contentsSynchronized() {
  }
}
