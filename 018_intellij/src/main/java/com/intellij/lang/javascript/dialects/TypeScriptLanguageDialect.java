/*
 * Defines the TypeScript dialect as a singleton reached through getInstance. It maps to
 * TypeScriptFileType. Its version check widens the superclass result by also accepting whatever
 * plain JavaScript is at least.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptLanguageDialect extends JSLanguageDialect {

    public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.TS;
    /**
     * Comes after DIALECT_OPTION_HOLDER so the constructor reads that field once it is set, not
     * null.
     */
    private static final TypeScriptLanguageDialect INSTANCE = new TypeScriptLanguageDialect();

    private TypeScriptLanguageDialect() {
        super("TypeScript", DIALECT_OPTION_HOLDER);
    }

    @NotNull
    @Override
    public LanguageFileType getAssociatedFileType() {
        return TypeScriptFileType.INSTANCE;
    }

    @Override
    public boolean isAtLeast(@NotNull JSLanguageDialect other) {
        // True when either the superclass check or JavascriptLanguage.INSTANCE.isAtLeast(other)
        // holds; TypeScriptJSXLanguageDialect uses ECMA_SCRIPT_6 here instead.
        return super.isAtLeast(other) || JavascriptLanguage.INSTANCE.isAtLeast(other);
    }

    public static TypeScriptLanguageDialect getInstance() {
        return INSTANCE;
    }
}
