/*
 * Adapts an RBS find-usages target to the rename API. Names, presentation, scopes, reference
 * searches and the symbol all come straight from the wrapped search target, so a rename visits the
 * same hits that find usages reports. Reference targets are wrapped one by one as
 * ReplaceReferenceTarget. Text occurrences are rewritten by splicing the new name into each text
 * search string. A restored pointer rebuilds the wrapper from the search target's own pointer.
 */
package com.intellij.lang.ruby.rbs.model.rename;

import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.usages.RbsSearchTarget;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.rename.api.ReplaceTextTarget;
import com.intellij.refactoring.rename.api.ReplaceTextTargetContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.rename.ReplaceReferenceTarget;

/**
 * Rename target that takes its symbol, scopes, searches and presentation from the symbol's find-usages target.
 */
final class RbsDelegatingRenameTarget implements RbsRenameTarget {
  private final @NotNull Project myProject;
  private final @NotNull RbsSearchTarget mySearchTarget;

  RbsDelegatingRenameTarget(@NotNull Project project, @NotNull RbsSearchTarget searchTarget) {
    myProject = project;
    mySearchTarget = searchTarget;
  }

  @Override
  public @NotNull Pointer<RbsDelegatingRenameTarget> createPointer() {
    // The project is copied to a local so the lambda captures it rather than this target; once the
    // project is disposed the restored pointer yields null instead of a target bound to it.
    Project project = myProject;
    return Pointer.delegatingPointer(mySearchTarget.createPointer(),
                                     it -> project.isDisposed() ? null : new RbsDelegatingRenameTarget(project, it));
  }

  @Override
  public @NotNull String getTargetName() {
    // The name is the presentation text of the search target, and textTargets looks for exactly
    // this text inside each search string.
    return presentation().getPresentableText();
  }

  @Override
  public @NotNull TargetPresentation presentation() {
    return mySearchTarget.presentation();
  }

  @Override
  public @Nullable SearchScope getMaximalSearchScope() {
    return mySearchTarget.getMaximalSearchScope();
  }

  @Override
  public @NotNull Collection<? extends SearchRequest> getReferenceSearchRequests() {
    return mySearchTarget.getReferenceSearchRequests();
  }

  @Override
  public @NotNull List<ReplaceReferenceTarget> getReferenceTargets() {
    // ContainerUtil.map keeps the order of the search target's reference targets, one wrapper per
    // target.
    return ContainerUtil.map(mySearchTarget.getReferenceTargets(), ReplaceReferenceTarget::new);
  }

  @Override
  public @NotNull RbsSymbol getTarget() {
    return mySearchTarget.getTarget();
  }

  /**
   * Each text search string gets the new name in place of the last occurrence of the old one ("Foo::Bar" becomes "Foo::Baz").
   */
  @Override
  public @NotNull Collection<ReplaceTextTarget> textTargets(@NotNull ReplaceTextTargetContext context) {
    String oldName = getTargetName();
    return ContainerUtil.mapNotNull(mySearchTarget.getTextSearchRequests(), request -> {
      String pattern = request.getSearchString();
      // lastIndexOf picks the rightmost match, so with old name "Bar" the pattern "Bar::Bar" gives
      // index 5 and becomes "Bar::Baz", leaving the leading "Bar" alone; a pattern without the old
      // name gives -1 and mapNotNull drops it.
      int index = pattern.lastIndexOf(oldName);
      return index < 0 ? null : new ReplaceTextTarget(request, newName -> pattern.substring(0, index) + newName +
                                                                          pattern.substring(index + oldName.length()));
    });
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    // Equality needs both the same project and an equal search target; hashCode uses the same two
    // fields, so the two stay consistent.
    return obj instanceof RbsDelegatingRenameTarget that && myProject.equals(that.myProject) && mySearchTarget.equals(that.mySearchTarget);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myProject, mySearchTarget);
  }
}
