/*
 * Abstract factory that creates language-service highlighting passes for JavaScript and XML files,
 * leaving the choice of service to subclasses. Every pass it creates shares one state holder, so a
 * request started by one pass can be picked up by the next pass for the same file. Disposing the
 * factory resets that holder.
 */
package com.intellij.lang.javascript.service.highlighting;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory;
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSLanguageServiceHighlightingPassFactory implements Disposable, TextEditorHighlightingPassFactory {
  private final JSLanguageServiceHighlightingStateHolder mySharedCalcHolder =
    new JSLanguageServiceHighlightingStateHolder();

  protected JSLanguageServiceHighlightingPassFactory() {
  }

  public static void registerHighlightingPassFactory(@NotNull TextEditorHighlightingPassRegistrar registrar,
                                                     @NotNull JSLanguageServiceHighlightingPassFactory factory) {
    // Registered with no completion dependencies, a single start dependency given as pass id 4,
    // the intentions pass run after it, and -1 as the forced id argument.
    registrar.registerTextEditorHighlightingPass(factory, null, new int[]{4}, true, -1);
  }

  @Nullable
  @Override
  public TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile file, @NotNull Editor editor) {
    // Editor-based creation delegates to the document-based overload with the editor's document.
    return createHighlightingPass(file, editor.getDocument());
  }

  @Nullable
  @Override
  public TextEditorHighlightingPass createHighlightingPass(@NotNull PsiFile file, @NotNull Document document) {
    // Returns no pass for other file types. A null service still yields a pass, which then only
    // clears results.
    if (!isAcceptablePsiFile(file)) return null;
    JSLanguageService service = getService(file);
    return new JSLanguageServiceHighlightingPass(file.getProject(), service , file, mySharedCalcHolder , document);
  }

  @Nullable
  protected abstract JSLanguageService getService(@NotNull PsiFile file);

  /**
   * Overridable filter; by default only JavaScript and XML PSI files qualify.
   */
  protected boolean isAcceptablePsiFile(@NotNull PsiFile file) {
    return file instanceof JSFile || file instanceof XmlFile;
  }

  @Override
  public void dispose() {
    mySharedCalcHolder.reset();
  }
}
