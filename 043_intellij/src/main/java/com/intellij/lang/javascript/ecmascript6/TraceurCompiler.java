package com.intellij.lang.javascript.ecmascript6;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Computable;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;

/**
 * WebStorm integration for Traceur Compiler
 */
public class TraceurCompiler {

    /**
     * Execute Traceur Compiler for the specified ECMAScript 6 file
     *
     * @param es6File ECMAScript 6 file
     *
     * @return The JavaScript compiled code, or null if the compilation failed
     */
    public static String compile(@NotNull final PsiFile es6File) {
        String output = null;

        try {
            // Binds a Rhino context to this thread. The Context.exit in the finally block must
            // pair with this call.
            Context context = Context.enter();

            try {
                // Run in interpreted mode, without compiling scripts to bytecode
                context.setOptimizationLevel(-1);

                // Load js engine
                Scriptable scope = context.initStandardObjects(new TraceurFromJsSources());
                // Executing the Traceur script defines traceurTranslateString in the scope before
                // the call below.
                Script traceurScript = new TraceurFromJsSources();
                traceurScript.exec(context, scope);

                // Pass input data
                String es6Source = ApplicationManager.getApplication().runReadAction(new Computable<String>() {
                    @Override
                    public String compute() {
                        return es6File.getText();
                    }
                });
                scope.put("es6Source", scope, es6Source);
                scope.put("es6Filename", scope, es6File.getName());

                // Execute Traceur Compiler
                output = (String)context.evaluateString(scope, "traceurTranslateString(es6Source, es6Filename);", "Traceur compiler", 0, null);

                // Script compiled
                if (output.startsWith("\n")) {
                    output = output.substring(1);
                }
            } finally {
                Context.exit();
            }
            return output;
        } catch (Exception e) {
            return null;
        }
    }

}
