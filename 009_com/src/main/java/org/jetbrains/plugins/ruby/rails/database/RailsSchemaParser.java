package org.jetbrains.plugins.ruby.rails.database;

import com.intellij.psi.PsiFile;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the tables and the schema version a Rails DB schema file describes.
 */
public interface RailsSchemaParser {
    /** The table definitions of the file, keyed by table name. */
    @NotNull Map<String, RailsTableDefinition> parseSchema(@NotNull PsiFile psiFile);

    /** The schema version the file records, or null. */
    @Nullable String parseSchemaVersion(@NotNull PsiFile psiFile);
}
