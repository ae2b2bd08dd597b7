/*
 * Turns the ECMAScript 6 file open in the editor into JavaScript with TraceurCompiler, then shows
 * source and output together. actionPerformed runs the compiler in a cancellable modal task and
 * hands the result back through Ref holders, since the anonymous task can only reach final locals.
 * After the task, it returns on cancel, wraps the output (or an error message when there is none)
 * in an in-memory file, and opens EcmaScript6CompiledForm. update hides the action unless that
 * editor file uses the ECMA6 dialect.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.dialects.ECMA6LanguageDialect;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;

import org.jetbrains.annotations.NotNull;

public class CompileEcmaScriptAction extends AnAction {

    /**
     * Return current _PSI_ file, or null if there is no editor
     */
    private PsiFile getCurrentFile(DataContext dataContext) {
        // A PSI file is returned only while an editor is present, so the action does nothing
        // without an open editor.
        Editor editor = CommonDataKeys.EDITOR.getData(dataContext);

        if (editor != null) {
            return CommonDataKeys.PSI_FILE.getData(dataContext);
        }

        return null;
    }

    public void actionPerformed(AnActionEvent actionEvent) {
        // Input data
        final PsiFile es6File = getCurrentFile(actionEvent.getDataContext());
        if (es6File == null) {
            return;
        }

        // Run the compilation process
        final Ref<String> compileCodeRef = new Ref<String>();
        final Ref<Boolean> canceled = new Ref<Boolean>(false);
        // The third argument makes the task cancellable, which is how onCancel can run.
        Task task = new Task.Modal(es6File.getProject(), JSBundle.message("es6.compilation.progressbar.message"), true) {
            public void run(@NotNull ProgressIndicator progressIndicator) {
                // compile returns null when compilation throws, so compileCodeRef then stays
                // unset.
                String compileCode = TraceurCompiler.compile(es6File);
                compileCodeRef.set(compileCode);
            }

            public void onCancel() {
                canceled.set(true);
            }
        };
        // The refs are read right after this call, so the code relies on the modal task having
        // finished by the time run returns.
        ProgressManager.getInstance().run(task);
        if (canceled.get()) {
            return;
        }

        // Create the JavaScript file on the fly based on (Traceur Compiler) compiled code
        final String fileName = "_Dummy_." + JavaScriptFileType.INSTANCE.getDefaultExtension();
        final PsiFile javaScriptFile;
        // A null result means compilation failed; the error message is wrapped as plain text so it
        // is not parsed as JavaScript.
        if (compileCodeRef.isNull()) {
            javaScriptFile = PsiFileFactory.getInstance(es6File.getProject()).createFileFromText(
                PlainTextFileType.INSTANCE,
                fileName,
                JSBundle.message("es6.compilation.error.message"),
                0,
                JSBundle.message("es6.compilation.error.message").length()
            );
        } else {
            // The range 0 to length passes the whole compiled text to the new file.
            javaScriptFile = PsiFileFactory.getInstance(es6File.getProject()).createFileFromText(
                JavaScriptFileType.INSTANCE,
                fileName,
                compileCodeRef.get(),
                0,
                compileCodeRef.get().length()
            );
        }

        // Show the ECMAScript 6 compilation results
        EcmaScript6CompiledForm compiledCodeForm = new EcmaScript6CompiledForm(es6File.getProject(), es6File, javaScriptFile);
        compiledCodeForm.show();
    }

    /**
     * Visible only for ECMAScript 6 files
     */
    public void update(AnActionEvent e) {
        PsiFile psiFile = getCurrentFile(e.getDataContext());
        // Hidden rather than disabled, so the menu entry only appears for files in the ECMA6
        // dialect.
        boolean visible = (psiFile != null) && (psiFile.getLanguage() instanceof ECMA6LanguageDialect);
        e.getPresentation().setVisible(visible);
    }

}
