/*
 * Computes the inheritance view of an RBS container symbol: its ordered ancestors, the symbols
 * declared in its body, its type variables grouped by position, and how each reachable ancestor's
 * type variables are expressed in the container's own terms. Body statements are looked up in a
 * stub index keyed by the parent's FQN. Singleton symbols use a separate index from classes and
 * modules. Included, prepended and extended module names are resolved relative to the calling
 * container's nesting. The type-variable binding walks ancestors recursively, and its result map
 * also records which containers have already been visited.
 */
package com.intellij.lang.ruby.rbs.model.hierarchy;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsContainerTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsSingletonSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.model.psi.RbsResolveUtil;
import com.intellij.lang.ruby.rbs.psi.RbsClassDeclaration;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsModuleInclusionCall;
import com.intellij.lang.ruby.rbs.psi.RbsModuleInclusionCallType;
import com.intellij.lang.ruby.rbs.psi.data.RbsKeywordTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignatureBinding;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeVariableReferenceSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsUnionTypeSignature;
import com.intellij.lang.ruby.rbs.psi.index.RbsClassDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsContainerStatementParentFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsModuleDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsSingletonStatementParentFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsStubIndex;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsModuleDeclarationMixin;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsModuleInclusionCallMixin;
import com.intellij.lang.ruby.rbs.psi.stub.RbsStubBasedPsiElement;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiSymbolDeclaration;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.CommonProcessors;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;
import org.jetbrains.annotations.UnmodifiableView;
import org.jetbrains.plugins.ruby.model.psi.PsiSymbolDeclarationHost;
import org.jetbrains.plugins.ruby.util.StreamUtil;

import static com.intellij.lang.ruby.rbs.psi.RbsModuleInclusionCallType.EXTEND;
import static com.intellij.lang.ruby.rbs.psi.RbsModuleInclusionCallType.INCLUDE;
import static com.intellij.lang.ruby.rbs.psi.RbsModuleInclusionCallType.PREPEND;

public final class RbsContainerHierarchyUtil {

  private RbsContainerHierarchyUtil() {}


  /**
   * Builds a list of containers from which the specified container should inherit:
   * prepended modules, the container itself, included and extended modules,
   * and then the superclass or the module self types.
   */
  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull @Unmodifiable List<? extends RbsContainerSymbol> getAncestors(@NotNull Project project, @NotNull SearchScope searchScope, @NotNull RbsContainerSymbol container) {
    // The annotations only document the read-lock requirement, so this runtime assertion is what
    // enforces it.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Statements inside a singleton body are indexed apart from ordinary class and module bodies,
    // so the index must match the symbol kind or no statements are found.
    RbsStubIndex<?> index = container instanceof RbsSingletonSymbol
                            ? RbsSingletonStatementParentFqnIndex.getInstance()
                            : RbsContainerStatementParentFqnIndex.getInstance();

    // Resolved modules are grouped by inclusion kind so the result order depends on the kind, not
    // on where the calls appear in the source.
    MultiMap<RbsModuleInclusionCallType, RbsContainerSymbol> moduleInclusionCalls = new MultiMap<>();

    // processAll visits every statement under this FQN without stopping early, across all
    // declarations of a reopened container.
    index.processElements(project, searchScope, container.getFqn(), CommonProcessors.processAll(statement -> {
      ProgressManager.checkCanceled();

      if (statement instanceof RbsModuleInclusionCallMixin<?> inclusionCall) {
        Fqn containerFqn = inclusionCall.getContainerFqn();
        String includedModuleName = inclusionCall.getIncludedModuleText();
        // An inclusion call with no readable module name contributes nothing.
        if (includedModuleName == null) return;

        // The module must be visible both from the call's own resolve scope and within the
        // caller's scope.
        SearchScope inclusionCallSearchScope = inclusionCall.getResolveScope().intersectWith(searchScope);

        // One name can resolve to several symbols. Every container symbol is kept, and anything
        // else is ignored.
        for (var ancestor : RbsResolveUtil.resolveTypeNameInNesting(project, inclusionCallSearchScope, containerFqn, includedModuleName)) {
          if (ancestor instanceof RbsContainerSymbol) {
            moduleInclusionCalls.putValue(inclusionCall.getInclusionCallType(), (RbsContainerSymbol) ancestor);
          }
        }
      }
    }));

    // Resulting order: prepends, the container, includes, extends, then superclass or self types.
    // For example, `class C < S` with `prepend P` and `include I` gives [P, C, I, S].
    List<RbsContainerSymbol> ancestors = new ArrayList<>(moduleInclusionCalls.get(PREPEND));

    ancestors.add(container);
    ancestors.addAll(moduleInclusionCalls.get(INCLUDE));
    ancestors.addAll(moduleInclusionCalls.get(EXTEND));

    // Only the direct superclass is added, not its own ancestors. A missing superclass is skipped.
    if (container instanceof RbsClassSymbol) {
      ContainerUtil.addIfNotNull(ancestors, ((RbsClassSymbol) container).getSuperclassSymbol(project, searchScope));
    }
    else if (container instanceof RbsSingletonSymbol) {
      ContainerUtil.addIfNotNull(ancestors, ((RbsSingletonSymbol) container).getSuperclassSymbol(project, searchScope));
    }
    else if (container instanceof RbsModuleSymbol) {
      ancestors.addAll(((RbsModuleSymbol) container).getSelfTypeSymbols(project, searchScope));
    }

    return Collections.unmodifiableList(ancestors);
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull @UnmodifiableView List<? extends Symbol> getChildren(@NotNull Project project,
                                                                              @NotNull SearchScope searchScope,
                                                                              @NotNull RbsContainerSymbol container) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    RbsStubIndex<?> index = container instanceof RbsSingletonSymbol
                            ? RbsSingletonStatementParentFqnIndex.getInstance()
                            : RbsContainerStatementParentFqnIndex.getInstance();

    // LinkedHashSet keeps first-seen order and drops a symbol equal to one already collected from
    // another declaration.
    Collection<Symbol> children = new LinkedHashSet<>();

    index.processElements(project, searchScope, container.getFqn(), CommonProcessors.processAll(statement -> {
      ProgressManager.checkCanceled();

      // Statements that are not declaration hosts have no symbols to contribute.
      if (!(statement instanceof PsiSymbolDeclarationHost)) return;

      for (var declaration : ((PsiSymbolDeclarationHost)statement).getSymbolDeclarations()) {
        children.add(declaration.getSymbol());
      }
    }));

    // The composite mapper can rewrite the collected children before they are returned as an
    // immutable copy.
    return List.copyOf(RbsContainerHierarchyMapper.getComposite().mapChildren(project, searchScope, container, children));
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull @Unmodifiable Map<RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>> getTypeVariableBinding(@NotNull Project project,
                                                                                                                                    @NotNull SearchScope searchScope,
                                                                                                                                    @NotNull RbsContainerSymbol container) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    // The container is seeded with the identity function because its own type variables need no
    // translation. It also becomes the first visited entry, so a cycle back to it stops the walk.
    return getTypeVariableBinding(project, searchScope, container, Map.of(container, Function.identity()));
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public static @NotNull @UnmodifiableView MultiMap<Integer, RbsContainerTypeVariableSymbol> getTypeVariableSymbols(@NotNull Project project,
                                                                                                                    @NotNull SearchScope searchScope,
                                                                                                                    @NotNull RbsContainerSymbol container) {
    ApplicationManager.getApplication().assertReadAccessAllowed();

    // Several declarations of a reopened container can each supply a variable at the same index,
    // so a MultiMap keyed by index keeps them all.
    Supplier<MultiMap<Integer, RbsContainerTypeVariableSymbol>> supplier = MultiMap::new;
    BiConsumer<MultiMap<Integer, RbsContainerTypeVariableSymbol>, RbsContainerTypeVariableSymbol> accumulator =
      (m, v) -> m.putValue(v.getTypeVariableIndex(), v);
    // The combiner only merges partial maps when the stream runs in parallel.
    BiConsumer<MultiMap<Integer, RbsContainerTypeVariableSymbol>, MultiMap<Integer, RbsContainerTypeVariableSymbol>> combiner =
      MultiMap::putAllValues;

    // Only declaring elements that are container declarations carry type variables. Other
    // declarations are dropped by the type filter.
    return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, searchScope, container).stream()
      .map(PsiSymbolDeclaration::getDeclaringElement)
      .mapMulti(StreamUtil.select(RbsContainerDeclarationElement.class))
      .flatMap(containerDeclaration -> containerDeclaration.getTypeVariableSymbols().stream())
      .collect(
        supplier,
        accumulator,
        combiner
      );
  }

  /**
   * Maps each container reachable through inclusions, superclass or self types to a function that
   * rewrites signatures written in that container's variables into the root container's terms. The
   * map doubles as the visited set: a container already present is never rebound, which stops
   * cycles and makes the first binding win. The initial map is copied, so the caller's map is
   * untouched until it merges the result.
   */
  @NotNull
  private static @UnmodifiableView Map<RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>> getTypeVariableBinding(@NotNull Project project,
                                                                                                                                @NotNull SearchScope searchScope,
                                                                                                                                @NotNull RbsContainerSymbol container,
                                                                                                                                @NotNull Map<? extends RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>> initialBinding) {
    Map<RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>> binding = new HashMap<>(initialBinding);
    // Arguments written inside this container are passed through its binding, so bindings compose
    // along a chain. With `class A[T]` including `M[Array[T]]`, and `M[U]` including `N[U]`, N's
    // argument U is rewritten through M's binding before being stored.
    Function<RbsTypeSignature, RbsTypeSignature> containerBinding = binding.get(container);

    RbsStubIndex<?> index = container instanceof RbsSingletonSymbol
                            ? RbsSingletonStatementParentFqnIndex.getInstance()
                            : RbsContainerStatementParentFqnIndex.getInstance();

    // Sorting by the processing-order comparator decides which inclusion kind binds a module first
    // when it is reached by more than one call.
    index.getElements(project, searchScope, container.getFqn())
      .stream()
      .mapMulti(StreamUtil.select(RbsModuleInclusionCallMixin.class))
      .sorted(Comparator.comparing(RbsModuleInclusionCall::getInclusionCallType, RbsModuleInclusionCallType.PROCESSING_ORDER_COMPARATOR))
      .forEach(inclusionCall -> {
        ProgressManager.checkCanceled();
        Fqn containerFqn = inclusionCall.getContainerFqn();
        String includedModuleName = inclusionCall.getIncludedModuleText();
        if (includedModuleName == null) return;

        SearchScope inclusionCallSearchScope = inclusionCall.getResolveScope().intersectWith(searchScope);

        for (var ancestor : RbsResolveUtil.resolveTypeNameInNesting(project, inclusionCallSearchScope, containerFqn, includedModuleName)) {
          // The containsKey check keeps the earliest binding and prevents infinite recursion on
          // mutually including modules.
          if (ancestor instanceof RbsContainerSymbol && !binding.containsKey(ancestor)) {
            List<RbsTypeSignature> includedModuleArguments = ContainerUtil.map(inclusionCall.getIncludedModuleArguments(), signature -> signature.apply(containerBinding));
            binding.put((RbsContainerSymbol) ancestor, new RbsTypeSignatureBinding(RbsTypeVariableReferenceSignature.ReferenceType.CONTAINER_VARIABLE, includedModuleArguments));
            // The recursive call sees every binding made so far but works on its own copy. Its new
            // entries become visible here only through putAll.
            binding.putAll(getTypeVariableBinding(project, searchScope, (RbsContainerSymbol) ancestor, binding));
          }
        }
      });

    if (container instanceof RbsClassSymbol) {
      RbsClassSymbol superclass = ((RbsClassSymbol) container).getSuperclassSymbol(project, searchScope);
      if (superclass != null && !binding.containsKey(superclass)) {
        // A class declared in several places can give different superclass arguments. These are
        // merged position by position into unions, and a missing position counts as UNTYPED. For
        // example, [Integer] and [String, Symbol] become [Integer | String, untyped | Symbol]. No
        // declarations yields an empty list.
        List<RbsTypeSignature> superclassArguments = RbsClassDeclarationFqnIndex.getInstance().getElements(project, searchScope, container.getFqn())
          .stream()
          .map(RbsClassDeclaration::getSuperclassTypeArgumentSignatures)
          .reduce((first, second) -> {
            List<RbsTypeSignature> result = new ArrayList<>();
            for (int i = 0; i < Math.max(first.size(), second.size()); i++) {
              result.add(RbsUnionTypeSignature.of(
                ContainerUtil.getOrElse(first, i, RbsKeywordTypeSignature.UNTYPED),
                ContainerUtil.getOrElse(second, i, RbsKeywordTypeSignature.UNTYPED)
              ));
            }
            return result;
          })
          .map(arguments -> ContainerUtil.map(arguments, signature -> signature.apply(containerBinding)))
          .orElse(Collections.emptyList());
        binding.put(superclass, new RbsTypeSignatureBinding(RbsTypeVariableReferenceSignature.ReferenceType.CONTAINER_VARIABLE, superclassArguments));
        binding.putAll(getTypeVariableBinding(project, searchScope, superclass, binding));
      }
    }
    else if (container instanceof RbsSingletonSymbol) {
      RbsContainerSymbol superclass = ((RbsSingletonSymbol) container).getSuperclassSymbol(project, searchScope);
      if (superclass != null && !binding.containsKey(superclass)) {
        // A singleton's superclass has no type arguments here, so all of its variables are bound
        // as UNTYPED.
        binding.put(superclass, RbsTypeSignatureBinding.UNTYPED);
        binding.putAll(getTypeVariableBinding(project, searchScope, superclass, binding));
      }
    }
    else if (container instanceof RbsModuleSymbol) {
      // Every declaration of the module is scanned, and each self type name is resolved from that
      // declaration's own resolve scope and nesting.
      RbsModuleDeclarationFqnIndex.getInstance().processElements(project, searchScope, container.getFqn(), CommonProcessors.processAll(element -> {
        ProgressManager.checkCanceled();

        SearchScope resolveScope = element.getResolveScope();
        Fqn containerFqn = element.getFqn();

        for (Map.Entry<String, List<RbsTypeSignature>> moduleSelfType : element.getModuleSelfTypes().entrySet()) {
          for (var selfType : RbsResolveUtil.resolveTypeNameInNesting(project, resolveScope, containerFqn, moduleSelfType.getKey())) {
            // As with inclusions, a self type already bound keeps its earlier binding and is not
            // walked again.
            if (selfType instanceof RbsContainerSymbol && !binding.containsKey(selfType)) {
              List<RbsTypeSignature> selfTypeArguments = ContainerUtil.map(moduleSelfType.getValue(), signature -> signature.apply(containerBinding));
              binding.put((RbsContainerSymbol) selfType, new RbsTypeSignatureBinding(RbsTypeVariableReferenceSignature.ReferenceType.CONTAINER_VARIABLE, selfTypeArguments));
              binding.putAll(getTypeVariableBinding(project, searchScope, (RbsContainerSymbol) selfType, binding));
            }
          }
        }
      }));
    }

    // Read-only view of the locally built map. Recursive callers copy entries out of it with
    // putAll.
    return Collections.unmodifiableMap(binding);
  }
}
