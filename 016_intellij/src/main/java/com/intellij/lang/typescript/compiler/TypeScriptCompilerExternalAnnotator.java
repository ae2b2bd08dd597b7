/*
 * Runs the project's TypeScript compiler service as an external annotator and turns its
 * diagnostics into editor annotations. The ExternalAnnotator framework calls collectInformation,
 * then doAnnotate, then apply, passing each result on. collectInformation checks the settings
 * flag, the compile scope and where the file lives, then snapshots unsaved document texts and the
 * newest modification stamp into a TypeScriptCompileInfo. doAnnotate sends that input to
 * TypeScriptCompilerService and waits up to 30 seconds. apply maps each result's line and column
 * to a PSI element and adds an error or warning there, and a null at any stage ends the pass with
 * no annotations.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResult;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResultContainer;
import com.intellij.lang.javascript.compiler.JSLanguageExternalCompiler;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompilerExternalAnnotator extends ExternalAnnotator<Pair<Project, TypeScriptCompileInfo>, List<JSLanguageCompilerResult>>{

  /**
   * The logger uses the category of JSLanguageExternalCompilerImpl, so this class's debug output
   * shares that category's switch.
   */
  public static final Logger LOGGER = Logger.getInstance("#com.intellij.lang.javascript.compiler.JSLanguageExternalCompilerImpl");

  @Nullable
  @Override
  public Pair<Project, TypeScriptCompileInfo> collectInformation(@NotNull PsiFile file, @NotNull Editor editor, boolean hasErrors) {
    Project project = file.getProject();
    // Returning null here ends the pass: doAnnotate returns null for a null input and apply
    // returns early on a null result.
    if ( !TypeScriptCompilerSettings.getSettings(project).isDoCompilerAnnotation() ) {
      return null;
    }

    final VirtualFile virtualFile = file.getVirtualFile();
    // A PSI file with no virtual file has no path to compile, so it is skipped.
    if ( virtualFile == null ) return null;

    if (LOGGER.isDebugEnabled()) LOGGER.debug("Start annotation for TypeScript file " + file.getName()
        + " md:"+virtualFile.getModificationStamp() + " md-doc:" + editor.getDocument().getModificationStamp());

    GlobalSearchScope compileScope = TypeScriptCompilerService.getCompileScope(project);

    // Files outside the compile scope, files not on the local file system and files carrying
    // GENERATED_FILE_MARKER are not annotated.
    if (!compileScope.accept(file.getVirtualFile()) || !virtualFile.isInLocalFileSystem() ||
        null != virtualFile.getUserData(JSLanguageExternalCompiler.GENERATED_FILE_MARKER)) return null;

    // The editor document's stamp is passed so the input's stamp reflects edits that are not yet
    // saved.
    final TypeScriptCompileInfo input = createCompilerInputWithUnSavedFiles(project, file.getVirtualFile(), true, editor.getDocument().getModificationStamp());

    return Pair.create(project, input);
  }

  @NotNull
  public static TypeScriptCompileInfo createCompilerInputWithUnSavedFiles(Project project, @NotNull VirtualFile currentVirtualFile, boolean shouldGetValueFromCache, long documentModStamp) {
    final String name = TypeScriptCompilerService.normalizeNameAndPath(currentVirtualFile);
    long vfs = currentVirtualFile.getModificationStamp();

    Map<String, String> filesWithModificationsMap = ContainerUtil.newHashMap();
    final FileDocumentManager documentManager = FileDocumentManager.getInstance();
    for (Document document : documentManager.getUnsavedDocuments()) {
      final VirtualFile file = documentManager.getFile(document);

      final long documentModificationStamp = document.getModificationStamp();
      // This runs before the skip below, so the current file's unsaved stamp is counted even if
      // its document is later filtered out of the text map.
      if (currentVirtualFile.equals(file) && documentModificationStamp > vfs) {
        vfs = documentModificationStamp;
      }

      // Documents with no file, non-local files and file types rejected by
      // TypeScriptCompilerSettings are left out of the map.
      if (file == null || !file.isInLocalFileSystem() || !TypeScriptCompilerSettings.acceptFileType(file.getFileType())) continue;
      final String normalizedName = TypeScriptCompilerService.normalizeNameAndPath(file);
      filesWithModificationsMap.put(normalizedName,document.getText());
    }

    if ( vfs < documentModStamp ) vfs = documentModStamp;

    // The stamp map has a single entry for the current file; the other texts travel in
    // filesWithModificationsMap, and module info is fetched only when getModuleInfoIfNeed supplies
    // it.
    TypeScriptCompileInfo compilerInput = new TypeScriptCompileInfo(ContainerUtil.newHashMap(Pair.create(name, vfs)),
        filesWithModificationsMap, true, shouldGetValueFromCache,
        TypeScriptCompilerService.getModuleInfoIfNeed(currentVirtualFile, project));

    return compilerInput;
  }

  @Nullable
  @Override
  public List<JSLanguageCompilerResult> doAnnotate(Pair<Project, TypeScriptCompileInfo> collectedInfo) {
    if ( null == collectedInfo ) return null;
    Project project = collectedInfo.first;
    final TypeScriptCompilerService service = TypeScriptCompilerService.getService(project);
    final TypeScriptCompileInfo input = collectedInfo.second;

    try {
      LOGGER.debug("Compile from annotator");
      // compile may return null, which yields a null result and so no annotations.
      Future<JSLanguageCompilerResultContainer> compile = service.compile(input);

      // Waits at most 30 seconds; a timeout, an interruption or a failed computation is caught
      // below, logged at debug level and turned into null.
      return compile == null ? null : compile.get(30, TimeUnit.SECONDS).getCompiledResults();
    } catch (Exception ex) {
      LOGGER.debug(ex.getMessage(),ex);
      return null;
    }
  }

  @Override
  public void apply(@NotNull PsiFile file, List<JSLanguageCompilerResult> annotationResult, @NotNull AnnotationHolder holder) {
    if ( annotationResult == null) return;
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
    if ( document == null ) return;

    for(JSLanguageCompilerResult result :annotationResult) {
      // Results with an empty path or a path other than this file's canonical path are skipped.
      if ( StringUtil.isEmpty(result.myFileAbsoluteSystemDependPath) ||
          !FileUtil.pathsEqual(result.myFileAbsoluteSystemDependPath,file.getVirtualFile().getCanonicalPath())
          ) continue;

      try {
        final int line = result.myLine;
        // result.myLine is used directly as a zero-based document line, and lines outside the
        // document are dropped.
        if ( line < 0 || line >= document.getLineCount()) continue;
        int loffset = document.getLineStartOffset(line);
        int start = loffset;
        int end = document.getLineEndOffset(line);
        // The column is added to the line start; if it passes the line end the result is dropped,
        // e.g. start 100, end 120 and column 25 give 125, which is skipped.
        start += result.myColumn;
        if ( start > end ) continue;

        PsiElement elem = file.findElementAt(start);
        // At the very end of the file findElementAt can return null, so the previous character is
        // tried when the offset lies past the line start.
        if ( elem == null && loffset < start ) elem = file.findElementAt(start-1);
        if ( elem == null ) continue;

        final String message = result.myErrorText;
        // Only the category "error" gives an error annotation; any other category, null included,
        // gives a warning.
        if ("error".equals(result.myCategory)) {
          final Annotation annotation = holder.createErrorAnnotation(elem, message);
          // Messages starting with that code get LIKE_UNKNOWN_SYMBOL highlighting instead of the
          // default error style.
          if ( message != null && StringUtil.startsWith(message,"TS2304") ) {
            annotation.setHighlightType(ProblemHighlightType.LIKE_UNKNOWN_SYMBOL);
          }
        } else {
          holder.createWarningAnnotation(elem, message);
        }
      } catch (Exception ex) {
        LOGGER.debug(ex.getMessage(),ex);
      }
    }
  }

}
