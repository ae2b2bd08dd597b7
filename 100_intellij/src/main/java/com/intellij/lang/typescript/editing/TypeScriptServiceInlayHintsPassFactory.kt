/*
 * Plugs TypeScript service inlay hints into the editor's highlighting passes. The platform calls
 * the nested Registrar once per project to register a stateless factory. It then asks that factory
 * for a new pass for each file and editor it highlights.
 */
package com.intellij.lang.typescript.editing

import com.intellij.codeHighlighting.TextEditorHighlightingPass
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactory
import com.intellij.codeHighlighting.TextEditorHighlightingPassFactoryRegistrar
import com.intellij.codeHighlighting.TextEditorHighlightingPassRegistrar
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class TypeScriptServiceInlayHintsPassFactory : TextEditorHighlightingPassFactory {
    class Registrar : TextEditorHighlightingPassFactoryRegistrar {
        override fun registerHighlightingPassFactory(
            registrar: TextEditorHighlightingPassRegistrar,
            project: Project
        ) {
            // The nulls give this pass no ordering dependencies, false skips running the
            // intentions pass after it, and -1 requests no fixed pass id.
            registrar.registerTextEditorHighlightingPass(
                TypeScriptServiceInlayHintsPassFactory(),
                null,
                null,
                false,
                -1
            )
        }
    }

    override fun createHighlightingPass(
        file: PsiFile,
        editor: Editor
    ): TextEditorHighlightingPass {
        // Each call returns a fresh pass tied to this editor and its document.
        return TypeScriptServiceInlayHintsPass(
            file.project,
            editor.document,
            editor
        )
    }
}
