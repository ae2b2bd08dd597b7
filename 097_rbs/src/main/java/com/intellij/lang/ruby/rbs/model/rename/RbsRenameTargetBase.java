/*
 * Shared base for RBS rename targets: it holds the project, the declaration and use scopes and the
 * symbol being renamed, and its identity rests only on the project and the symbol. It supplies the
 * symbols that a found reference must resolve to in order to count as a usage, expanding
 * syntactic-sugar symbols into their dynamic symbols. By default it offers no word-search
 * requests, so the usage searcher runs only its declaration query unless a subclass adds requests.
 */
package com.intellij.lang.ruby.rbs.model.rename;

import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSyntacticSugarSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.rename.ReplaceReferenceTarget;

abstract class RbsRenameTargetBase<T extends RbsSymbol> implements RbsRenameTarget {
  protected final @NotNull Project myProject;
  protected final @NotNull SearchScope mySymbolDeclarationsScope;
  protected final @NotNull SearchScope mySymbolUseScope;
  protected final @NotNull T mySymbol;

  RbsRenameTargetBase(final @NotNull Project project,
                      final @NotNull SearchScope declarationsScope,
                      final @NotNull SearchScope useScope,
                      final @NotNull T symbol) {
    myProject = project;
    mySymbolDeclarationsScope = declarationsScope;
    mySymbolUseScope = useScope;
    mySymbol = symbol;
  }

  @Override
  public abstract @NotNull Pointer<? extends RbsRenameTargetBase<T>> createPointer();

  @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass", "rawtypes", "EqualsHashCode"})
  @Override
  public boolean equals(final @Nullable Object obj) {
    if (this == obj) return true;
    // Comparing concrete classes means two different subclasses wrapping the same symbol in the
    // same project are never equal, and the scopes play no part in equality.
    if (obj == null || getClass() != obj.getClass()) return false;
    RbsRenameTargetBase<?> other = (RbsRenameTargetBase)obj;
    return myProject.equals(other.myProject) && mySymbol.equals(other.mySymbol);
  }

  @Override
  public @NotNull Collection<? extends SearchRequest> getReferenceSearchRequests() {
    return Collections.emptySet();
  }

  @Override
  public @NotNull List<ReplaceReferenceTarget> getReferenceTargets() {
    // A syntactic-sugar symbol stands for several dynamic symbols, looked up across the project's
    // whole scope including libraries, and a reference that resolves to any of them is a usage;
    // any other symbol is its own single target.
    if (mySymbol instanceof RbsSyntacticSugarSymbol syntacticSugarSymbol) {
      return ContainerUtil.map(syntacticSugarSymbol.getDynamicSymbols(myProject, GlobalSearchScope.allScope(myProject)),
                               ReplaceReferenceTarget::new);
    }
    else {
      return List.of(new ReplaceReferenceTarget(mySymbol));
    }
  }

  @Override
  public @NotNull T getTarget() {
    return mySymbol;
  }

  public @NotNull String getTargetName() {
    return presentation().getPresentableText();
  }

  @Override
  public int hashCode() {
    // Mixes the same two fields that equals compares, so equal targets hash alike.
    int result = myProject.hashCode();
    result = 31 * result + mySymbol.hashCode();
    return result;
  }
}
