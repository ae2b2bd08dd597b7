/*
 * Reads Rails schema information from a SQL schema file. Table definitions come from its parsed
 * CREATE TABLE statements, and the schema version comes from `RailsSqlSchemaVersionIndex`. The
 * table map is cached on the PSI file with the file as its dependency, so it is rebuilt after the
 * file changes. Each table is keyed both by its plain name and, when it has a non-empty schema, by
 * `schema.table`; both keys share one definition object.
 */
package org.jetbrains.plugins.ruby.rails.database.impl;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.sql.psi.SqlColumnDefinition;
import com.intellij.sql.psi.SqlCreateTableStatement;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlType;
import com.intellij.sql.psi.SqlTypeElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.indexing.FileBasedIndex;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.rails.database.MigrationField;
import org.jetbrains.plugins.ruby.rails.database.RailsSchemaParser;
import org.jetbrains.plugins.ruby.rails.database.RailsTableDefinition;

final class RailsSqlSchemaParser implements RailsSchemaParser {
    @Override
    public @NotNull Map<String, RailsTableDefinition> parseSchema(@NotNull PsiFile psiFile) {
        // The file itself is the cache dependency, so any edit to it drops the cached map; a
        // non-SQL file is cached as an empty map.
        return CachedValuesManager.getCachedValue(psiFile, () -> {
            if (!(psiFile instanceof SqlFile)) {
                return CachedValueProvider.Result.create(Collections.emptyMap(), psiFile);
            }
            Map<String, RailsTableDefinition> definitions = ((SqlFile) psiFile).getDdl().stream()
                    .map(it -> ObjectUtils.tryCast(it, SqlCreateTableStatement.class))
                    .filter(Objects::nonNull)
                    .flatMap(createTableStatement -> {
                        // One definition holds every declared column of the statement as a
                        // `MigrationField`, whose type is null when the SQL type has no Rails
                        // equivalent.
                        RailsTableDefinition tableDefinition = new RailsTableDefinition(createTableStatement);
                        for (SqlColumnDefinition declaredColumn : createTableStatement.getDeclaredColumns()) {
                            tableDefinition.addField(new MigrationField(declaredColumn.getName(), getFieldDataType(declaredColumn), declaredColumn));
                        }
                        // Emits up to two entries per table. For example, a table `users` in
                        // schema `public` is stored under both `users` and `public.users`; null
                        // names are dropped.
                        return Stream.of(
                                        createTableStatement.getName(),
                                        getTableNameWithSchema(createTableStatement)
                                )
                                .filter(Objects::nonNull)
                                .map(tableName ->
                                             Map.entry(tableName, tableDefinition));
                    })
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (curValue, newValue) -> curValue));
            return CachedValueProvider.Result.create(definitions, psiFile);
        });
    }

    @Override
    public @Nullable String parseSchemaVersion(@NotNull PsiFile psiFile) {
        Project project = psiFile.getProject();
        VirtualFile virtualFile = PsiUtilCore.getVirtualFile(psiFile);
        if (virtualFile == null) {
            return null;
        }
        // The version is read from the file index, not from the PSI tree, so it reflects what the
        // indexer stored for this file. A file without a virtual file returns null before the
        // index is queried.
        return FileBasedIndex.getInstance().getSingleEntryIndexData(RailsSqlSchemaVersionIndex.KEY, virtualFile, project);
    }

    /**
     * Maps the column's SQL type category to a Rails column type name, for example REAL to
     * "float". A column without a type element is treated as `SqlType.UNKNOWN`, and that or any
     * category not listed gives null.
     */
    private static @Nullable String getFieldDataType(@NotNull SqlColumnDefinition column) {
        SqlType fieldType = ObjectUtils.coalesce(ObjectUtils.doIfNotNull(column.getTypeElement(), SqlTypeElement::findSqlType), SqlType.UNKNOWN);
        return switch (fieldType.getCategory()) {
            case BOOLEAN -> "boolean";
            case DATE -> "date";
            case DATE_TIME -> "datetime";
            case INTEGER -> "integer";
            case REAL -> "float";
            case STRING -> "string";
            case TIME -> "time";
            case TIMESTAMP -> "timestamp";
            default -> null;
        };
    }

    /**
     * Returns null when the statement has no DAS parent or the parent's name is null or empty, so
     * only schema-qualified tables get a second key.
     */
    private static @Nullable String getTableNameWithSchema(@NotNull SqlCreateTableStatement createTableStatement) {
        String schemaName = createTableStatement.getDasParent() != null ? createTableStatement.getDasParent().getName() : null;
        if (schemaName == null || schemaName.isEmpty()) {
            return null;
        }
        return schemaName + "." + createTableStatement.getDasObject().getName();
    }
}
