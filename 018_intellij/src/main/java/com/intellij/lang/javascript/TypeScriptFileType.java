/*
 * Describes the TypeScript file type as one shared instance tied to the TypeScript dialect. Its
 * name, default extension and icon are fixed, and its description is read from the message bundle.
 */
package com.intellij.lang.javascript;

import com.intellij.openapi.fileTypes.LanguageFileType;

import icons.JavaScriptPsiIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptFileType extends LanguageFileType {

    /**
     * Declared as LanguageFileType, so callers reach only the base type's methods through this
     * field.
     */
    public static final LanguageFileType INSTANCE = new TypeScriptFileType();

    private TypeScriptFileType() {
        super(JavaScriptSupportLoader.TYPESCRIPT);
    }

    @NotNull
    @Override
    public String getName() {
        return "TypeScript";
    }

    @NotNull
    @Override
    public String getDescription() {
        return JavaScriptFrontBackBundle.message("filetype.typescript.description");
    }

    @NotNull
    @Override
    public String getDefaultExtension() {
        // The literal equals JavaScriptSupportLoader.TYPESCRIPT_FILE_EXTENSION but does not refer
        // to it, so changing one will not change the other.
        return "ts";
    }

    @Override
    public Icon getIcon() {
        return JavaScriptPsiIcons.FileTypes.TypeScriptFile;
    }
}
