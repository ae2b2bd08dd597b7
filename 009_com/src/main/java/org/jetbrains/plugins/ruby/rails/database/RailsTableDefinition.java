package org.jetbrains.plugins.ruby.rails.database;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A table of a Rails DB schema: the element that defines it and its fields.
 */
public class RailsTableDefinition {
    private final PsiElement myElement;
    private final List<MigrationField> myFields = new ArrayList<>();

    public RailsTableDefinition(@NotNull PsiElement element) {
        myElement = element;
    }

    public void addField(@NotNull MigrationField field) {
        myFields.add(field);
    }
}
