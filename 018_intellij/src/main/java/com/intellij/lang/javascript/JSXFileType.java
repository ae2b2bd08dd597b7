/*
 * Describes the JSX file type as one shared instance whose language is the ECMAScript 6 dialect.
 * Its name, default extension "jsx", icon and dialect are fixed values. Its description and
 * display name are read from the message bundle, and it reports itself as a secondary file type.
 */
package com.intellij.lang.javascript;

import com.intellij.lang.javascript.types.JavaScriptDialectFileType;
import com.intellij.openapi.fileTypes.LanguageFileType;

import icons.JavaScriptPsiIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class JSXFileType extends LanguageFileType implements JavaScriptDialectFileType {
    public static final JSXFileType INSTANCE = new JSXFileType();

    public static final String DEFAULT_EXTENSION = "jsx";

    /**
     * Private, so INSTANCE is the only object of this type; the dialect passed here is the same
     * one getDefaultLanguage returns.
     */
    private JSXFileType() {
        super(JavaScriptSupportLoader.ECMA_SCRIPT_6);
    }

    @NotNull
    @Override
    public String getName() {
        return "JSX";
    }

    @NotNull
    @Override
    public String getDescription() {
        return JavaScriptFrontBackBundle.message("filetype.jsx.description");
    }

    @NotNull
    @Override
    public String getDisplayName() {
        return JavaScriptFrontBackBundle.message("filetype.jsx.display.name");
    }

    @NotNull
    @Override
    public String getDefaultExtension() {
        return DEFAULT_EXTENSION;
    }

    @Override
    public Icon getIcon() {
        return JavaScriptPsiIcons.FileTypes.Jsx;
    }

    @NotNull
    @Override
    public JSLanguageDialect getDefaultLanguage() {
        return JavaScriptSupportLoader.ECMA_SCRIPT_6;
    }

    @Override
    public boolean isSecondary() {
        // Always true, so the platform treats this as a secondary file type rather than a primary
        // one.
        return true;
    }
}
