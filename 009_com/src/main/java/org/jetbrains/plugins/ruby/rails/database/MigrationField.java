package org.jetbrains.plugins.ruby.rails.database;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A column of a Rails DB schema table: its name, its Rails type name (null when unknown) and the
 * element that defines it.
 */
public class MigrationField {
    private final String myName;
    private final String myType;
    private final PsiElement myElement;

    public MigrationField(@NotNull String name, @Nullable String type, @NotNull PsiElement element) {
        myName = name;
        myType = type;
        myElement = element;
    }
}
