/*
 * Shows TypeScript compiler errors and warnings in the editor through the platform's external
 * annotator steps. collectInformation checks settings and scope, builds a single-file request
 * carrying unsaved content, and notes whether any unsaved config document exists. doAnnotate saves
 * all documents first when that flag is set, then runs the compile and waits for its results.
 * apply maps each result for this file from line and column to a PSI element and adds an
 * annotation. DataToCompile carries the project, request and flag between the first two steps, and
 * a null from collectInformation or doAnnotate leads to no annotations.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResult;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResultContainer;
import com.intellij.lang.javascript.compiler.JSLanguageExternalCompiler;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompilerExternalAnnotator extends ExternalAnnotator<
		TypeScriptCompilerExternalAnnotator.DataToCompile, List<JSLanguageCompilerResult>> {
    public static final Logger LOGGER =
            Logger.getInstance("#com.intellij.lang.javascript.compiler.JSLanguageExternalCompilerImpl");

    @Override
	@Nullable
	public DataToCompile collectInformation(@NotNull PsiFile file, @NotNull Editor editor, boolean hasErrors)
	{
        if (file == null) {
            throw new IllegalArgumentException(String.format(
                    "Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "file",
                    "com/intellij/lang/typescript/compiler/TypeScriptCompilerExternalAnnotator",
                    "collectInformation"));
        }
        if (editor == null) {
            throw new IllegalArgumentException(String.format(
                    "Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "editor",
                    "com/intellij/lang/typescript/compiler/TypeScriptCompilerExternalAnnotator",
                    "collectInformation"));
        }
        Project project = file.getProject();
        // Returns null, which skips annotation, when compiler annotation is switched off in
        // project settings.
        if (!TypeScriptCompilerSettings.getSettings(project).isDoCompilerAnnotation()) {
            return null;
        }
        final VirtualFile virtualFile = file.getVirtualFile();
        if (virtualFile == null) {
            return null;
        }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Start annotation for TypeScript file " + file.getName() +
                        " md:" + virtualFile.getModificationStamp() +
                        " md-doc:" + editor.getDocument().getModificationStamp());
            }
		GlobalSearchScope scope=TypeScriptCompilerService.getCompileScope(project);
        // Only local files inside the compile scope that are not marked as generated compiler
        // output are annotated.
        if (!(scope.accept(file.getVirtualFile()) &&
                virtualFile.isInLocalFileSystem() &&
                null == virtualFile.getUserData(JSLanguageExternalCompiler.GENERATED_FILE_MARKER))) {
			return null;
	}

		FileDocumentManager manager=FileDocumentManager.getInstance();
		boolean hasChangedConfig=false;

		// Stops at the first unsaved config document, so doAnnotate knows to save everything
		// before compiling.
		for(Document document : manager.getUnsavedDocuments())
		{
			VirtualFile docFile=manager.getFile(document);
			if(docFile != null && TypeScriptCompilerConfigUtil.isConfig(docFile, docFile.getFileType()))
			{
				hasChangedConfig = true;
				break;
	}
        }
		// Cache reads are allowed, and the editor document's stamp is passed in so unsaved typing
		// can make the request newer than the file on disk.
		TypeScriptCompileInfo input=TypeScriptCompileInfoBuilder.createCompilerInputWithUnSavedFiles(
				project,
				file.getVirtualFile(),
				true,
				editor.getDocument().getModificationStamp());

		DataToCompile result=new DataToCompile();
		result.project = project;
        result.info = input;
		result.hasChangedConfigBeforeAnnotating = hasChangedConfig;

		return result;
	}

	@Override
	@Nullable
	public List<JSLanguageCompilerResult> doAnnotate(DataToCompile data)
	{
		if(null == data) {
            return null;
        }
		TypeScriptCompileInfo collectedInfo = data.info;
        if (null == collectedInfo) {
            return null;
		}
		Project project = data.project;

		if(data.hasChangedConfigBeforeAnnotating)
		{
			Application application=ApplicationManager.getApplication();
			// Saving runs on the event dispatch thread through invokeAndWait, which blocks this
			// background step until all documents are written.
			application.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					FileDocumentManager.getInstance().saveAllDocuments();
				}
			},ModalityState.defaultModalityState());
		}

		TypeScriptCompilerService service= TypeScriptCompilerService.getService(project);
		try {
			LOGGER.debug("Compile from annotator");
			// compile may return null, and the wait for results is capped at 30 seconds.
			Future<JSLanguageCompilerResultContainer> compile=service.compile(collectedInfo);
			return compile == null ? null : compile.get(30, TimeUnit.SECONDS).getCompiledResults();
		} catch (Exception e) {
			LOGGER.debug(e.getMessage(), e);
            return null;
        }
	}

	@Override
	public void apply(@NotNull PsiFile file, List<JSLanguageCompilerResult> annotationResult, @NotNull
			AnnotationHolder holder)
	{
        if (file == null) {
            throw new IllegalArgumentException(String.format(
                    "Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "file",
                    "com/intellij/lang/typescript/compiler/TypeScriptCompilerExternalAnnotator",
                    "apply"));
        }
        if (holder == null) {
            throw new IllegalArgumentException(String.format(
                    "Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "holder",
                    "com/intellij/lang/typescript/compiler/TypeScriptCompilerExternalAnnotator",
                    "apply"));
        }

        if (annotationResult == null) {
			return;
		}

		Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(file);
        if (document == null) {
			return;
		}

		for(JSLanguageCompilerResult result : annotationResult)
        {
			// Results that belong to other files or carry no path are skipped.
			if(StringUtil.isEmpty(result.myFileAbsoluteSystemDependPath) ||
					!FileUtil.pathsEqual(result.myFileAbsoluteSystemDependPath, file.getVirtualFile().getCanonicalPath()))
            {
                continue;
			}
			try
			{
				int line=result.myLine;
				// The line is a zero-based document line; out-of-range lines are ignored instead
				// of making the offset lookups throw.
				if(line < 0 || line >= document.getLineCount())
				{
					continue;
				}
				int lineStartOffset=document.getLineStartOffset(line);
				int errorStartOffset=lineStartOffset;
				int lineEndOffset=document.getLineEndOffset(line);

				// The column is added to the line start. Example: line start 40, line end 60 and
				// column 5 give offset 45, while column 25 gives 65, which is past the line end
				// and is skipped.
				errorStartOffset += result.myColumn;
				if(errorStartOffset > lineEndOffset)
				{
					continue;
				}

                PsiElement element = file.findElementAt(errorStartOffset);
                // No element may exist at an offset at the end of the text, so the preceding
                // character is tried, but only while that stays within the line.
                if (element == null && lineStartOffset < errorStartOffset) {
					element=file.findElementAt(errorStartOffset - 1);
				}

                if (element != null) {
                    String message = result.myErrorText;
                    // Only the category "error" becomes an error; every other category, including
                    // null, becomes a warning.
                    if ("error".equals(result.myCategory)) {
                        Annotation annotation = holder.createErrorAnnotation(element, message);
                        // Messages that start with this code get unknown-symbol highlighting
                        // instead of the default error style.
                        if (message != null && StringUtil.startsWith(message, "TS2304")) {
							annotation.setHighlightType(ProblemHighlightType.LIKE_UNKNOWN_SYMBOL);
                        }
                    } else {
                        holder.createWarningAnnotation(element,
                                message);
            }
        }
		}
			catch (Exception e)
			{
				// A failure on one result is logged, and the loop goes on with the next result.
				LOGGER.debug(e.getMessage(), e);
			}
	}
    }

    /**
     * Mutable holder passed from collectInformation to doAnnotate.
     */
    static class DataToCompile {
        public Project project;
        public TypeScriptCompileInfo info;
		public boolean hasChangedConfigBeforeAnnotating;
	}
}
