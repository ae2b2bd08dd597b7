package com.intellij.javascript;

import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReferenceBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * The soft reference appended to a module path's references for completion alone: it covers the
 * whole path text and resolves to nothing.
 */
public class JSModuleCompletionOnlyReference extends PsiReferenceBase<PsiElement> {
  private final String myUnquoted;
  private final List<? extends JSModuleReferenceContributor> myContributors;
  private final boolean myNoOtherReferences;

  public JSModuleCompletionOnlyReference(@NotNull String unquoted,
                                         @NotNull PsiElement context,
                                         int offset,
                                         @NotNull List<? extends JSModuleReferenceContributor> contributors,
                                         boolean noOtherReferences) {
    super(context, TextRange.from(offset, unquoted.length()), true);
    myUnquoted = unquoted;
    myContributors = contributors;
    myNoOtherReferences = noOtherReferences;
  }

  /** The path text, without quotes. */
  public @NotNull String getUnquoted() {
    return myUnquoted;
  }

  /** The contributors applicable at the place. */
  public @NotNull List<? extends JSModuleReferenceContributor> getContributors() {
    return myContributors;
  }

  /** Whether the contributors gave no other reference for the path. */
  public boolean hasNoOtherReferences() {
    return myNoOtherReferences;
  }

  @Override
  public @Nullable PsiElement resolve() {
    return null;
  }
}
