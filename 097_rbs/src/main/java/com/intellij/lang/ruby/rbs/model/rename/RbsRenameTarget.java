package com.intellij.lang.ruby.rbs.model.rename;

import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.refactoring.rename.api.RenameTarget;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.rename.ReplaceReferenceTarget;

/**
 * Rename target of one RBS symbol: the words whose hits may be references to it, and the symbols
 * those references must resolve to, each with the text a reference gets for the new name.
 */
public interface RbsRenameTarget extends RenameTarget {
  @Override
  @NotNull Pointer<? extends RbsRenameTarget> createPointer();

  @NotNull Collection<? extends SearchRequest> getReferenceSearchRequests();

  @NotNull List<ReplaceReferenceTarget> getReferenceTargets();

  @NotNull RbsSymbol getTarget();
}
