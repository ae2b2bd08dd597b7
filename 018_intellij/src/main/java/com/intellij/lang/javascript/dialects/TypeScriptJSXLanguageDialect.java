/*
 * Defines the TypeScript JSX dialect as a singleton reached through getInstance. It points back to
 * TypeScriptJSXFileType. Its version check also accepts any dialect that ECMAScript 6 is at least,
 * as well as those the superclass check accepts.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.TypeScriptJSXFileType;
import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;

public final class TypeScriptJSXLanguageDialect extends JSLanguageDialect {

    public static final DialectOptionHolder DIALECT_OPTION_HOLDER = DialectOptionHolder.TSX;
    /**
     * Declared after DIALECT_OPTION_HOLDER, because static fields are set in textual order and the
     * constructor must see that field set rather than null.
     */
    private static final TypeScriptJSXLanguageDialect INSTANCE = new TypeScriptJSXLanguageDialect();

    private TypeScriptJSXLanguageDialect() {
        // Besides the name and option holder, passes the TypeScript dialect, "text/tsx" and "tsx"
        // to the superclass.
        super("TypeScript JSX", DIALECT_OPTION_HOLDER, JavaScriptSupportLoader.TYPESCRIPT, "text/tsx", "tsx");
    }

    @NotNull
    @Override
    public LanguageFileType getAssociatedFileType() {
        return TypeScriptJSXFileType.INSTANCE;
    }

    @Override
    public boolean isAtLeast(@NotNull JSLanguageDialect other) {
        // An OR of two checks, so ECMA_SCRIPT_6 meeting the requirement is enough even when the
        // superclass check fails.
        return super.isAtLeast(other) || JavaScriptSupportLoader.ECMA_SCRIPT_6.isAtLeast(other);
    }

    public static TypeScriptJSXLanguageDialect getInstance() {
        return INSTANCE;
    }
}
