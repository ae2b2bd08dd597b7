/*
 * Works out which JavaScript language or dialect governs a PSI element, both for parsing and for
 * choosing formatter settings. getLanguageDialect checks the file's own language first, then a
 * detected dialect, then the language at an offset, including any language injected into a host
 * there. It then folds non-dialects and the listed dialects onto plain JavaScript.
 * getLanguageForParser instead prefers the language of an enclosing embedded-content block.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.parsing.JavaScriptParser;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageUtil {
  /** Marks a dialect that is formatted with the settings of plain JavaScript. */
  public interface JsDialectWithJavaScriptFormatterSettings {
  }

  /**
   * Dialects that getLanguageDialect folds into JavascriptLanguage.INSTANCE, so they share its
   * formatter settings.
   */
  public static final List<Language> LANGUAGES_WITH_JAVA_SCRIPT_FORMATTER_SETTINGS = Arrays.asList(
    JavaScriptSupportLoader.ECMA_SCRIPT_6,
    JavaScriptSupportLoader.GWT_DIALECT
  );

  /** The parser for text of the language: its dialect's, or ECMAScript 6 for a language that is no dialect. */
  public static @NotNull JavaScriptParser<?, ?, ?, ?> createJSParser(@NotNull Language language, @NotNull PsiBuilder builder) {
    JSLanguageDialect dialect = language instanceof JSLanguageDialect languageDialect ? languageDialect : JavaScriptSupportLoader.ECMA_SCRIPT_6;
    return new JavaScriptParser<>(dialect, builder);
  }

  public static @NotNull Language getLanguageDialect(PsiElement element) {
    // The element's text offset is the position used for the offset-based lookup.
    return getLanguageDialect(element, element.getTextOffset());
  }

  public static @NotNull Language getLanguageDialect(PsiElement element, int offset) {
    PsiFile psiFile = element instanceof PsiFile ? (PsiFile)element : element.getContainingFile();
    Language dialect = psiFile.getLanguage();
    // ECMA_SCRIPT_L4 files, and JavaScript-kind languages that are not dialects, return the file's
    // language at once, skipping detection.
    if (dialect == JavaScriptSupportLoader.ECMA_SCRIPT_L4) return dialect;
    if (!(dialect instanceof JSLanguageDialect) && dialect.isKindOf(JavascriptLanguage.INSTANCE)) return dialect;

    dialect = DialectDetector.languageOfElement(psiFile);
    if (!(dialect instanceof JSLanguageDialect)) {
      // The offset lookup runs only when detection gives no dialect; it may return null, which the
      // next check turns into plain JavaScript.
      dialect = getLanguage(psiFile, offset);
    }

    if (!(dialect instanceof JSLanguageDialect) || LANGUAGES_WITH_JAVA_SCRIPT_FORMATTER_SETTINGS.contains(dialect)) {
      dialect = JavascriptLanguage.INSTANCE;
    }
    return dialect;
  }

  public static @Nullable Language getLanguage(final PsiFile file, int offset) {
    PsiElement at = file.findElementAt(offset);
    // An offset equal to the text length lies past the last character, so findElementAt gives null
    // there; stepping back one finds the final leaf.
    if (at == null && offset == file.getTextLength()) {
      at = file.findElementAt(offset - 1);
    }
    return getLanguage(at);
  }

  public static @Nullable Language getLanguage(final PsiElement at) {
    // The language comes from the leaf's parent, not the leaf itself, and an injected language
    // found below may replace it.
    Language rt = at != null ? at.getParent().getLanguage() : null;

    if (rt != null) {
      PsiLanguageInjectionHost host = PsiTreeUtil.getParentOfType(at, PsiLanguageInjectionHost.class, false);
      if (host != null) {
        final Ref<Language> injectedLanguageRef = new Ref<>();
        // Each injected JSFile passed to process overwrites the ref, so the last one visited wins;
        // if there is none, the parent's language stays.
        InjectedLanguageManager.getInstance(host.getProject()).enumerateEx(
          host,
          at.getContainingFile(),
          false,
          new JSResolveUtil.JSInjectedFilesVisitor() {
            @Override
            protected void process(JSFile file) {
              injectedLanguageRef.set(file.getLanguage());
            }
          }
        );
        if (!injectedLanguageRef.isNull()) {
          rt = injectedLanguageRef.get();
        }
      }
    }

    return rt;
  }

  @NotNull
  public static Language getLanguageForParser(@NotNull PsiElement psi) {
    Language l = psi.getLanguage();
    if (!(l instanceof JSLanguageDialect)) {
      Language dialect = DialectDetector.getLanguageDialect(psi);
      JSEmbeddedContent embeddedContentParent = PsiTreeUtil.getParentOfType(psi, JSEmbeddedContent.class, false);
      // Inside embedded content the block's language wins, unless the detected dialect is
      // ECMA_SCRIPT_L4; plain JavascriptLanguage there becomes JS_IN_HTML_DIALECT.
      if (embeddedContentParent != null && dialect != JavaScriptSupportLoader.ECMA_SCRIPT_L4) {
        l = embeddedContentParent.getLanguage();
        return l != JavascriptLanguage.INSTANCE ? l : JavaScriptSupportLoader.JS_IN_HTML_DIALECT;
      }
      else if (dialect != null) l = dialect;
    }
    // Outside such a block, a non-null detected dialect replaces a non-dialect language; an
    // element already in a dialect keeps its own.
    return l;
  }
}
