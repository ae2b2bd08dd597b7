// Stand-in for the host: the view of a file in one language (its text read once, its tree made by the parser definition
// registered for the language, else a plain text file); its size checks, and a base for views a language makes itself.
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

  /** The file's tree in its base language (a file of no language is plain text, in the language of any); none in another. */
  @Override
  public synchronized @Nullable PsiFile getPsi(@NotNull Language language) {
    if (language != (myBaseLanguage == null ? Language.ANY : myBaseLanguage)) return null;
    if (myPsi == null) {
      com.intellij.lang.ParserDefinition definition = com.intellij.lang.LanguageParserDefinitions.INSTANCE.forLanguage(language);
      myPsi = definition != null ? definition.createFile(this) : new PlainTextFile(this);
    }
    return myPsi;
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

  /** Told when the file's text was reloaded from disk. */
  public void contentsSynchronized() {
  }
}
