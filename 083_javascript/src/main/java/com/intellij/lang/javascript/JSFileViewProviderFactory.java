/*
 * Picks the language that a JavaScript file's single-root view provider is built with, then wraps
 * that provider so JSX files and Flow-prefixed files behave correctly. With the registry flag on,
 * a JavaScript-kind language other than ECMA_SCRIPT_L4 may be replaced by the dialect that
 * DialectDetector finds. With the flag off, plain JavaScript becomes ES6. In either case an ES6
 * file with a Flow prefix is switched to the Flow dialect. The nested provider serves XML lookups
 * in JSX files from the main tree. After content sync it forces a reload when the Flow prefix no
 * longer matches the base language, so this factory runs again.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.lang.LanguageUtil;
import com.intellij.lang.javascript.dialects.ECMA6LanguageDialect;
import com.intellij.lang.javascript.dialects.FlowJSLanguageDialect;
import com.intellij.lang.javascript.flow.FlowJSAnnotation;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.FileViewProviderFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SingleRootFileViewProvider;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileViewProviderFactory implements FileViewProviderFactory{
  @NotNull
  @Override
  public FileViewProvider createFileViewProvider(@NotNull VirtualFile file, Language language, @NotNull PsiManager manager, boolean eventSystemEnabled) {
    // Files still small enough for content loading are exempted from later size-limit checks on
    // this provider.
    if (!SingleRootFileViewProvider.isTooLargeForContentLoading(file)) {
      SingleRootFileViewProvider.doNotCheckFileSizeLimit(file);
    }

    if (Registry.is("javascript.language.level.pusher.enabled", false)) {
      if (language != null && language.isKindOf(JavascriptLanguage.INSTANCE)) {
        if (language != JavaScriptSupportLoader.ECMA_SCRIPT_L4) {
          JSLanguageDialect languageDialect = DialectDetector.getLanguageDialectForJSFile(file, manager.getProject());
          // The detected dialect wins only when the requested language is generic JavaScript or a
          // dialect the detected one is at least as high as. A requested dialect above the
          // detected one is kept.
          if (languageDialect != null &&
              (language == JavascriptLanguage.INSTANCE || language instanceof JSLanguageDialect && languageDialect.isAtLeast((JSLanguageDialect)language))) {
            language = languageDialect;
          }
        }
      }
    }
    else {
      // latest JavaScript is by default ES6
      if (language == JavascriptLanguage.INSTANCE) {
        language = ECMA6LanguageDialect.INSTANCE;
      }
    }

    // This check runs after both branches, so it catches ES6 chosen by detection as well as ES6
    // mapped from plain JavaScript.
    if (language == ECMA6LanguageDialect.INSTANCE) {
      if (FlowJSAnnotation.hasFlowPrefix(file)) {
        language = FlowJSLanguageDialect.INSTANCE;
      }
    }
    // Without a language, the provider is built through the constructor that takes none.
    return language != null
           ? new JSFileViewProvider(manager, file, eventSystemEnabled, language)
           : new JSFileViewProvider(manager, file, eventSystemEnabled);
  }

  private static class JSFileViewProvider extends SingleRootFileViewProvider {

    JSFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile virtualFile, boolean eventSystemEnabled) {
      super(manager, virtualFile, eventSystemEnabled);
    }

    JSFileViewProvider(@NotNull PsiManager manager, @NotNull VirtualFile virtualFile, boolean eventSystemEnabled, @NotNull Language language) {
      super(manager, virtualFile, eventSystemEnabled, language);
    }

    @Nullable
    @Override
    public PsiElement findElementAt(int offset, @NotNull Class<? extends Language> lang) {
      // Only XML lookups in JSX files are intercepted. The element at the offset in the
      // base-language tree is returned when it is XML, or whitespace directly inside an XmlTag.
      // Anything else falls back to the default lookup.
      if (lang == XMLLanguage.class) {
        final Language baseLanguage = getBaseLanguage();
        final PsiFile psi = getPsi(baseLanguage);
        if (psi != null && DialectDetector.isJSX(psi)) {
          final PsiElement element = findElementAt(offset);
          if (isXmlElement(element)) return element;
        }
      }
      return super.findElementAt(offset, lang);
    }

    private static boolean isXmlElement(@Nullable PsiElement element) {
      if (element == null) return false;
      if (element.getLanguage() instanceof XMLLanguage) return true;
      if (element instanceof PsiWhiteSpace && element.getParent() instanceof XmlTag) return true;
      return false;
    }

    @Override
    public void contentsSynchronized() {
      super.contentsSynchronized();

      final VirtualFile file = getVirtualFile();
      // Recomputes which language the file would get now, using the same registry switch as the
      // factory, so a change in content can be noticed.
      Language language =
        Registry.is("javascript.language.level.pusher.enabled")
        ? DialectDetector.getLanguageDialectForJSFile(file, getManager().getProject())
        : LanguageUtil.getLanguageForPsi(getManager().getProject(), file, file.getFileType());
      if (language == JavascriptLanguage.INSTANCE) language = ECMA6LanguageDialect.INSTANCE;

      // Only files that resolve to ES6 can move to or from Flow, so the other files stop here.
      if (language != ECMA6LanguageDialect.INSTANCE) return;
      // Example: a Flow prefix is added to a file whose base is still ES6. The left side is true
      // and the right side is false, so the file is reloaded and the factory then picks Flow. The
      // reload is queued with invokeLater and run inside a write action rather than during the
      // sync callback.
      if (FlowJSAnnotation.hasFlowPrefix(file) != (getBaseLanguage() == FlowJSLanguageDialect.INSTANCE)) {
        ApplicationManager.getApplication().invokeLater(() -> WriteAction.run(() -> {
          getManager().getFileManagerEx().forceReload(file);
        }));
      }
    }
  }
}
