package com.intellij.lang.ruby.rbs.model;

import com.intellij.model.Pointer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.presentation.PresentableSymbol;

/**
 * This class designates {@link RbsSymbol} which presents some symbols in a more compact way.
 * For instance, <code>attr_reader :foo</code> represents the method <code>foo()</code>.
 * The symbols it stands for are provided through {@link #getDynamicSymbols(Project, SearchScope)}.
 */
public interface RbsSyntacticSugarSymbol extends RbsSymbol, PresentableSymbol {
  /**
   * Narrows the pointer type, so a dereferenced pointer still offers getDynamicSymbols.
   */
  @Override
  @NotNull Pointer<? extends RbsSyntacticSugarSymbol> createPointer();

  /**
   * The annotation adds no runtime check, so callers themselves must keep this call off the UI
   * thread.
   */
  @NotNull @RequiresBackgroundThread(generateAssertion = false)
  List<? extends RbsSymbol> getDynamicSymbols(@NotNull Project project, @NotNull SearchScope scope);
}
