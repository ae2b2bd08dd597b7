/*
 * Builds the formatting model for JavaScript-family files and chooses which language dialect
 * drives formatting. createModel makes a root JSBlock, tagged with the dialect from
 * getLanguageDialect, and passes it to createJSFormattingModel. That method picks a document-based
 * model or a PSI-file model. getLanguageDialect narrows a file's language to a JSLanguageDialect,
 * or falls back to plain JavaScript, so that spacing and indent code reads the right settings.
 */
package com.intellij.lang.javascript.formatter;

import com.intellij.formatting.Block;
import com.intellij.formatting.FormattingModel;
import com.intellij.formatting.FormattingModelBuilder;
import com.intellij.formatting.FormattingModelProvider;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptCodeContextType;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.formatter.blocks.JSBlock;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.formatter.DocumentBasedFormattingModel;
import com.intellij.psi.formatter.FormattingDocumentModelImpl;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavascriptFormattingModelBuilder implements FormattingModelBuilder  {
  /**
   * Dialects in this list are formatted with plain JavaScript settings, because getLanguageDialect
   * maps them to JavascriptLanguage.INSTANCE.
   */
  public static final List<Language> LANGUAGES_WITH_JAVA_SCRIPT_FORMATTER_SETTINGS = Arrays.asList(JavaScriptSupportLoader.ECMA_SCRIPT_6, JavaScriptSupportLoader.GWT_DIALECT);


  public static FormattingModel createJSFormattingModel(PsiFile file,
                                                         CodeStyleSettings settings,
                                                         Block rootBlock) {
    // A document-based model needs a document, a document model that can be used for this file,
    // and a JSFile with no context. Without a context the file is a standalone JS file rather than
    // a fragment inside another file. In every other case, such as a missing document or an
    // injected fragment, the generic PSI-file model is used.
    final Document document = FormattingDocumentModelImpl.getDocumentToBeUsedFor(file);
    if (document != null && FormattingDocumentModelImpl.canUseDocumentModel(document, file)) {
      if (file instanceof JSFile && file.getContext() == null) {
        return new DocumentBasedFormattingModel(rootBlock, file.getProject(), settings, file.getFileType(), file);
      }
    }
    return FormattingModelProvider.createFormattingModelForPsiFile(file, rootBlock, settings);
  }

  @NotNull
  public FormattingModel createModel(PsiElement element, CodeStyleSettings settings) {
    // The root block covers the whole file node when the file is a JSFile; otherwise only the
    // given element's node is formatted. The root has no alignment, indent or wrap of its own.
    final PsiFile psiFile = element.getContainingFile();

    return createJSFormattingModel(psiFile, settings,
                                   new JSBlock(psiFile instanceof JSFile ? psiFile.getNode() : element.getNode(),
                                               null, null, null, settings, getLanguageDialect(psiFile)));
  }

  public TextRange getRangeAffectingIndent(PsiFile file, int offset, ASTNode elementAtOffset) {
    // No range is reported here for indent changes at the offset.
    return null;
  }

  public static Language getLanguageDialect(PsiElement element) {
    // Uses the element's own text offset as the position for the context-based lookup below.
    return getLanguageDialect(element, element.getTextOffset());
  }

  public static Language getLanguageDialect(PsiElement element, int startOffset) {
    // Order of checks: ECMA_SCRIPT_L4 is returned at once, and a JavaScript-kind language that is
    // not a dialect is returned as is. Otherwise the detector runs, then the code context at
    // startOffset. Any result that is still not a dialect, or is one of the shared-settings
    // dialects, becomes plain JavaScript. For example, a detected ECMA_SCRIPT_6 is returned as
    // JavascriptLanguage.INSTANCE.
    final PsiFile psiFile = element instanceof PsiFile ? (PsiFile)element : element.getContainingFile();
    Language dialect = psiFile.getLanguage();

    if (dialect == JavaScriptSupportLoader.ECMA_SCRIPT_L4) {
      return dialect;
    }

    if (!(dialect instanceof JSLanguageDialect) && dialect.isKindOf(JavascriptLanguage.INSTANCE)) return dialect;

    dialect = DialectDetector.languageOfElement(psiFile);
    if (!(dialect instanceof JSLanguageDialect)) {
      dialect = JavaScriptCodeContextType.getLanguage(psiFile, startOffset);
    }

    if (!(dialect instanceof JSLanguageDialect) || LANGUAGES_WITH_JAVA_SCRIPT_FORMATTER_SETTINGS.contains(dialect)) {
      dialect = JavascriptLanguage.INSTANCE;
    }
    return dialect;
  }

  /**
   * Each dialect reads the settings class its handlers name (the plain JSCodeStyleSettings for
   * JavaScript).
   */
  public static JSCodeStyleSettings getCustomSettings(@NotNull CodeStyleSettings settings, Language dialect) {
    return settings.getCustomSettings(JSCodeStyleSettings.getSettingsClass(dialect));
  }
}
