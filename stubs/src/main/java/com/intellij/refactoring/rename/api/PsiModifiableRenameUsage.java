// Stand-in for the host: a rename usage in a PSI file that the rename rewrites.
package com.intellij.refactoring.rename.api;

public interface PsiModifiableRenameUsage extends PsiRenameUsage, ModifiableRenameUsage {
}
