/*
 * Describes the TypeScript JSX file type as one shared instance tied to the TYPESCRIPT_JSX
 * dialect. Its name and icon are fixed, its description is read from the message bundle and its
 * default extension is the "tsx" constant from JavaScriptSupportLoader.
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.fileTypes.LanguageFileType;

import icons.JavaScriptPsiIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptJSXFileType extends LanguageFileType {

    public static final LanguageFileType INSTANCE = new TypeScriptJSXFileType();

    private TypeScriptJSXFileType() {
        super(JavaScriptSupportLoader.TYPESCRIPT_JSX);
    }

    @NotNull
    @Override
    public String getName() {
        return "TypeScript JSX";
    }

    @NotNull
    @Override
    public String getDescription() {
        return JavaScriptFrontBackBundle.message("filetype.typescript.jsx.description");
    }

    @NotNull
    @Override
    public String getDefaultExtension() {
        // Reads the shared constant, unlike TypeScriptFileType, which returns its own literal.
        return JavaScriptSupportLoader.TSX_FILE_EXTENSION;
    }

    @Override
    public Icon getIcon() {
        return JavaScriptPsiIcons.FileTypes.TSX;
    }
}
