/*
 * File index that stores one string per `structure.sql` file: the schema version taken from its
 * `INSERT INTO schema_migrations (version) ...` statement. Only the first such insert in
 * tree-traversal order is used. From its values, parentheses are removed and string literals are
 * kept, and the last literal is stored. Files without a matching insert, or that are not SQL
 * files, store null.
 */
package org.jetbrains.plugins.ruby.rails.database.impl;

import com.intellij.psi.PsiFile;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.sql.psi.SqlFile;
import com.intellij.sql.psi.SqlInsertDmlInstruction;
import com.intellij.sql.psi.SqlInsertStatement;
import com.intellij.sql.psi.SqlParenthesizedExpression;
import com.intellij.sql.psi.SqlReferenceList;
import com.intellij.sql.psi.SqlStringLiteralExpression;
import com.intellij.util.ObjectUtils;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.indexing.SingleEntryFileBasedIndexExtension;
import com.intellij.util.indexing.SingleEntryIndexer;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RailsSqlSchemaVersionIndex extends SingleEntryFileBasedIndexExtension<String> {
    /**
     * The same key is used by `RailsSqlSchemaParser.parseSchemaVersion` to read the stored value
     * back.
     */
    public static final ID<Integer, String> KEY = ID.create("rails.sql.schema.version");

    @Override
    public @NotNull SingleEntryIndexer<String> getIndexer() {
        return new SingleEntryIndexer<>(false) {
            @Override
            protected @Nullable String computeValue(@NotNull FileContent inputData) {
                var sqlFile = ObjectUtils.tryCast(inputData.getPsiFile(), SqlFile.class);
                if (sqlFile == null) return null;
                var insertStatement = findSchemaVersionInsertInstruction(sqlFile);
                if (insertStatement == null) return null;
                // With values parsed as ('1'), ('2'), each parenthesized item is unwrapped to its
                // literal, and `reduce((a, b) -> b)` keeps the last one, "2"; non-string values
                // are skipped.
                return Stream.ofNullable(insertStatement.getValuesExpression())
                        .flatMap(it -> it.getExpressions().toList().stream())
                        .map(it -> it instanceof SqlParenthesizedExpression p ? p.getExpression() : it)
                        .map(it -> it instanceof SqlStringLiteralExpression sl ? sl.getValue() : null)
                        .filter(Objects::nonNull)
                        .reduce((a, b) -> b)
                        .orElse(null);
            }
        };
    }

    @Override
    public @NotNull FileBasedIndex.InputFilter getInputFilter() {
        // Only files named exactly `structure.sql` are indexed, case-sensitively; other SQL files
        // never get a version entry.
        return file -> file.getName().equals("structure.sql");
    }

    @Override
    public @NotNull ID<Integer, String> getName() {
        return KEY;
    }

    @Override
    public @NotNull DataExternalizer<String> getValueExternalizer() {
        return EnumeratorStringDescriptor.INSTANCE;
    }

    @Override
    public int getVersion() {
        // The platform rebuilds stored index data when this number changes, so it must be raised
        // whenever `computeValue` produces different results.
        return 1;
    }

    /**
     * Walks the whole PSI tree of the file and stops at the first INSERT whose column list targets
     * `schema_migrations`.
     */
    private static @Nullable SqlInsertDmlInstruction findSchemaVersionInsertInstruction(@NotNull PsiFile file) {
        return SyntaxTraverser.psiTraverser(file)
                .filter(SqlInsertStatement.class)
                .filterMap(SqlInsertStatement::getDmlInstruction)
                .filter(instruction -> {
                    var columnsList = instruction.getColumnsList();
                    if (columnsList == null) return false;
                    var table = columnsList.getTableReference();
                    if (table == null || !table.getName().equals("schema_migrations")) return false;
                    var columns = Optional.ofNullable(columnsList.getColumnsReferenceList()).map(SqlReferenceList::getReferenceList).orElse(List.of());
                    // Accepts exactly one listed column named `version`; an insert that lists more
                    // columns, or omits the column list, is not treated as the version insert.
                    return columns.size() == 1 && columns.get(0).getName().equals("version");
                })
                .first();
    }
}
