/*
 * Finds the declarations of an RBS symbol in two phases: a visitor first gathers candidate host
 * elements for the symbol's kind, then each host's symbol declarations are filtered to those whose
 * symbol equals the searched one and passed to a processor. Classes, modules, interfaces,
 * constants and type aliases go through their own FQN stub index, members through the two
 * parent-FQN statement indexes of their container, global variables through a name index, and type
 * variables through the element held by the symbol. Singleton symbols are redirected to their
 * original symbol's hosts. Both entry points need a read lock, and getDeclarations only collects
 * what processDeclarations reports.
 */
package com.intellij.lang.ruby.rbs.model.psi;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsConstantSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsContainerTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsGlobalVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInstanceVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsSingletonSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.psi.index.RbsClassDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsConstantDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsContainerStatementParentFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsGlobalVariableDeclarationNameIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsInterfaceDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsModuleDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsSingletonStatementParentFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsStubIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsTypeDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.Processor;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresReadLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.psi.PsiSymbolDeclarationHost;

/**
 * Finds the RBS declarations of a symbol. Symbols named by an FQN are looked up in their
 * declaration index, members in the statements of their container, global variables by name, and
 * type variables in the element that declares them. A declaration matches when its symbol equals
 * the searched one.
 */
public final class RbsPsiSymbolDeclarationSearcher {
  private RbsPsiSymbolDeclarationSearcher() {
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull List<RbsPsiSymbolDeclaration<?>> getDeclarations(@NotNull Project project,
                                                                          @NotNull SearchScope searchScope,
                                                                          @NotNull Symbol symbol) {
    // ArrayList.add always returns true, so this collecting processor never stops the search
    // early.
    List<RbsPsiSymbolDeclaration<?>> declarations = new ArrayList<>();
    processDeclarations(project, searchScope, symbol, declarations::add);
    // Read-only view, so callers cannot alter the returned list.
    return Collections.unmodifiableList(declarations);
  }

  /**
   * @return false if the processor stopped the search
   */
  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static boolean processDeclarations(@NotNull Project project,
                                            @NotNull SearchScope searchScope,
                                            @NotNull Symbol symbol,
                                            @NotNull Processor<? super RbsPsiSymbolDeclaration<?>> processor) {
    // Fails fast without read access, since the indexes and PSI below are read under it.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // Symbols of other languages have no RBS declarations; returning true reports that the search
    // was not stopped.
    if (!(symbol instanceof RbsSymbol rbsSymbol)) return true;

    HostCollector collector = new HostCollector(project, searchScope);
    // The visitor only picks hosts by symbol kind; nothing is compared yet, so the hosts may also
    // declare unrelated symbols.
    rbsSymbol.accept(collector);

    for (PsiElement host : collector.myHosts) {
      // Lets a cancelled search end between hosts by throwing ProcessCanceledException.
      ProgressManager.checkCanceled();
      // Hosts that do not declare symbols contribute nothing.
      if (!(host instanceof PsiSymbolDeclarationHost declarationHost)) continue;
      for (PsiSymbolDeclaration declaration : declarationHost.getSymbolDeclarations()) {
        // The equals check drops the other symbols a host declares, for example the other members
        // found under the same container FQN when one method is searched; the first false from the
        // processor ends the whole search with false.
        if (declaration instanceof RbsPsiSymbolDeclaration<?> rbsDeclaration &&
            rbsDeclaration.getSymbol().equals(symbol) &&
            !processor.process(rbsDeclaration)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Collects the elements that may declare the visited symbol, each once, in index order.
   */
  private static final class HostCollector implements RbsSymbolVisitor {
    private final Project myProject;
    private final SearchScope mySearchScope;
    /**
     * LinkedHashSet drops an element reached twice, for example through both statement indexes,
     * and keeps first-found order, which becomes the order in which declarations are reported.
     */
    private final Set<PsiElement> myHosts = new LinkedHashSet<>();

    private HostCollector(@NotNull Project project, @NotNull SearchScope searchScope) {
      myProject = project;
      mySearchScope = searchScope;
    }

    /**
     * Adds every element the index holds under this FQN within the scope; the callback always
     * returns true, so the index walk runs to the end.
     */
    private void addFromIndex(@NotNull RbsStubIndex<?> index, @NotNull Fqn fqn) {
      index.processElements(myProject, mySearchScope, fqn, element -> {
        myHosts.add(element);
        return true;
      });
    }

    /**
     * A declaring element found without an index counts only if its file is in the scope.
     */
    private void addElement(@NotNull PsiElement element) {
      // An element with no virtual file is kept; otherwise its file must lie in the search scope,
      // as the index lookups would have ensured.
      VirtualFile file = PsiUtilCore.getVirtualFile(element);
      if (file == null || mySearchScope.contains(file)) {
        myHosts.add(element);
      }
    }

    /**
     * Members are looked up under the container's FQN in both statement indexes; which member is
     * meant is decided later by the equals filter.
     */
    private void addMembersOf(@NotNull RbsContainerSymbol container) {
      addFromIndex(RbsContainerStatementParentFqnIndex.getInstance(), container.getFqn());
      addFromIndex(RbsSingletonStatementParentFqnIndex.getInstance(), container.getFqn());
    }

    @Override
    public void visitAttributeSymbol(@NotNull RbsAttributeSymbol symbol) {
      addMembersOf(symbol.getContainerSymbol());
    }

    @Override
    public void visitClassSymbol(@NotNull RbsClassSymbol symbol) {
      // Each named kind has an FQN index of its own, so only that kind's declaration elements are
      // collected.
      addFromIndex(RbsClassDeclarationFqnIndex.getInstance(), symbol.getFqn());
    }

    @Override
    public void visitClassVariableSymbol(@NotNull RbsClassVariableSymbol symbol) {
      addMembersOf(symbol.getContainerSymbol());
    }

    @Override
    public void visitConstantSymbol(@NotNull RbsConstantSymbol symbol) {
      addFromIndex(RbsConstantDeclarationFqnIndex.getInstance(), symbol.getFqn());
    }

    @Override
    public void visitContainerTypeVariableSymbol(@NotNull RbsContainerTypeVariableSymbol symbol) {
      // Type variables are not looked up in an index; the declaring element stored in the symbol
      // is the only candidate, subject to the scope check.
      addElement(symbol.getElement());
    }

    @Override
    public void visitGlobalVariableSymbol(@NotNull RbsGlobalVariableSymbol symbol) {
      // Global variables have no container, so their index is keyed by the plain name rather than
      // by an FQN.
      RbsGlobalVariableDeclarationNameIndex.getInstance().processElements(myProject, mySearchScope, symbol.getName(), element -> {
        myHosts.add(element);
        return true;
      });
    }

    @Override
    public void visitInstanceVariableSymbol(@NotNull RbsInstanceVariableSymbol symbol) {
      addMembersOf(symbol.getContainerSymbol());
    }

    @Override
    public void visitInterfaceSymbol(@NotNull RbsInterfaceSymbol symbol) {
      addFromIndex(RbsInterfaceDeclarationFqnIndex.getInstance(), symbol.getFqn());
    }

    @Override
    public void visitMethodAliasSymbol(@NotNull RbsMethodAliasSymbol symbol) {
      addMembersOf(symbol.getContainerSymbol());
    }

    @Override
    public void visitMethodSymbol(@NotNull RbsMethodSymbol symbol) {
      addMembersOf(symbol.getContainerSymbol());
    }

    @Override
    public void visitMethodTypeVariableSymbol(@NotNull RbsMethodTypeVariableSymbol symbol) {
      // As with container type variables, the method declaration held by the symbol is the only
      // candidate host.
      addElement(symbol.getElement());
    }

    @Override
    public void visitModuleMethodSymbol(@NotNull RbsModuleMethodSymbol symbol) {
      addMembersOf(symbol.getContainerSymbol());
    }

    @Override
    public void visitModuleSymbol(@NotNull RbsModuleSymbol symbol) {
      addFromIndex(RbsModuleDeclarationFqnIndex.getInstance(), symbol.getFqn());
    }

    @Override
    public void visitSingletonSymbol(@NotNull RbsSingletonSymbol symbol) {
      // Collects the hosts of the original symbol; the equals filter in processDeclarations still
      // compares each declaration with the singleton symbol itself.
      symbol.getOriginalSymbol().accept(this);
    }

    @Override
    public void visitTypeAliasSymbol(@NotNull RbsTypeAliasSymbol symbol) {
      addFromIndex(RbsTypeDeclarationFqnIndex.getInstance(), symbol.getFqn());
    }

    @Override
    public void visitTypeAliasTypeVariableSymbol(@NotNull RbsTypeAliasTypeVariableSymbol symbol) {
      // As with the other type variables, only the element held by the symbol is considered.
      addElement(symbol.getElement());
    }
  }
}
