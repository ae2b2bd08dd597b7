/*
 * Decides whether one RBS type signature is a subtype of another, for a fixed project, search
 * scope and optional invocation point. The public isSubtype normalises and resolves both
 * signatures, then isSubtypeImpl handles the catch-all parents and splits unions and intersections
 * by recursing through isSubtype. Each remaining pair goes to a fresh MyVisitor, which dispatches
 * on the child's kind. Literals, records and tuples are compared directly or widened to their
 * Integer, String, Symbol, Hash or Array forms. Named, singleton and type-variable types are
 * mapped to container symbols and checked through inheritance bindings and variance, or
 * structurally for interfaces. Calls need read access.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsContainerTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsSingletonSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsResolveUtil;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.lang.ruby.rbs.util.RbsFqns;
import com.intellij.model.Symbol;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RbsTypeSignatureSubtypeChecker {
  /**
   * Keyword children that visitKeywordTypeSignature accepts against any parent that reaches the
   * visitor; every other keyword child is rejected there.
   */
  private static final List<RbsTypeSignature> GLOBAL_SUBTYPES = List.of(
    RbsKeywordTypeSignature.ANY,
    RbsKeywordTypeSignature.BOT,
    RbsKeywordTypeSignature.UNTYPED
  );

  /**
   * Any parent in this list makes isSubtypeImpl return true before the child is looked at, even
   * when the child is a union.
   */
  private static final List<RbsTypeSignature> GLOBAL_SUPERTYPES = List.of(
    RbsKeywordTypeSignature.ANY,
    RbsKeywordTypeSignature.TOP,
    RbsKeywordTypeSignature.UNTYPED,
    RbsKeywordTypeSignature.VOID
  );

  private final Project myProject;
  private final SearchScope mySearchScope;
  /**
   * Used only to resolve type-variable references by name; when it is null, findContainerSymbol
   * falls back to BasicObject for every type variable.
   */
  private final @Nullable PsiElement myInvocationPoint;

  public RbsTypeSignatureSubtypeChecker(@NotNull Project project, @NotNull SearchScope searchScope, @Nullable PsiElement invocationPoint) {
    myProject = project;
    mySearchScope = searchScope;
    myInvocationPoint = invocationPoint;
  }

  @RequiresReadLock
  @RequiresBackgroundThread(generateAssertion = false)
  public boolean isSubtype(@NotNull RbsTypeSignature childTypeSignature, @NotNull RbsTypeSignature parentTypeSignature) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    RbsTypeSignatureResolver resolver = new RbsTypeSignatureResolver(myProject, mySearchScope);
    // Normalisation rewrites only the outermost node, but nested parts are compared through
    // recursive isSubtype calls, so each nested part is normalised and resolved on its own turn.
    return isSubtypeImpl(normaliseTypeSignature(childTypeSignature).apply(resolver), normaliseTypeSignature(parentTypeSignature).apply(resolver));
  }

  private boolean isSubtypeImpl(@NotNull RbsTypeSignature childTypeSignature, @NotNull RbsTypeSignature parentTypeSignature) {
    // The branch order matters: a child union is split before a parent union, so A | B against A |
    // B becomes A <: A | B and B <: A | B, both true; splitting the parent first would ask whether
    // A | B <: A and fail. Likewise a parent intersection is split before a child intersection, so
    // A & B against A & B holds. The reduce calls consume every member without stopping early. An
    // empty child union or empty parent intersection yields true; an empty child intersection or
    // empty parent union yields false.
    if (GLOBAL_SUPERTYPES.contains(parentTypeSignature)) {
      return true;
    }
    else if (childTypeSignature instanceof RbsUnionTypeSignature) {
      return ((RbsUnionTypeSignature)childTypeSignature).getTypeSignatures().stream()
        .map(it -> isSubtype(it, parentTypeSignature))
        .reduce(true, Boolean::logicalAnd);
    }
    else if (parentTypeSignature instanceof RbsIntersectionTypeSignature) {
      return ((RbsIntersectionTypeSignature)parentTypeSignature).getTypeSignatures().stream()
        .map(it -> isSubtype(childTypeSignature, it))
        .reduce(true, Boolean::logicalAnd);
    }
    else if (childTypeSignature instanceof RbsIntersectionTypeSignature) {
      return ((RbsIntersectionTypeSignature)childTypeSignature).getTypeSignatures().stream()
        .map(it -> isSubtype(it, parentTypeSignature))
        .reduce(false, Boolean::logicalOr);
    }
    else if (parentTypeSignature instanceof RbsUnionTypeSignature) {
      return ((RbsUnionTypeSignature)parentTypeSignature).getTypeSignatures().stream()
        .map(it -> isSubtype(childTypeSignature, it))
        .reduce(false, Boolean::logicalOr);
    }
    else {
      // The visitor's result starts as false, so child kinds it does not handle, or handles
      // without a match, yield false.
      MyVisitor visitor = new MyVisitor(parentTypeSignature);
      childTypeSignature.accept(visitor);
      return visitor.myIsSubtypeRef.get();
    }
  }

  /**
   * bool becomes TrueClass | FalseClass, and the literals true, false and nil become their
   * classes, so they reach isAncestor as ordinary named types.
   */
  private @NotNull RbsTypeSignature normaliseTypeSignature(@NotNull RbsTypeSignature signature) {
    if (signature instanceof RbsBooleanLiteralSignature) {
      if (((RbsBooleanLiteralSignature)signature).getLiteral()) {
        return new RbsQualifiedNameTypeSignature(RbsFqns.TRUE_CLASS_FQN);
      }
      else {
        return new RbsQualifiedNameTypeSignature(RbsFqns.FALSE_CLASS_FQN);
      }
    }
    else if (signature == RbsKeywordTypeSignature.BOOL) {
      return RbsUnionTypeSignature.of(
        new RbsQualifiedNameTypeSignature(RbsFqns.TRUE_CLASS_FQN),
        new RbsQualifiedNameTypeSignature(RbsFqns.FALSE_CLASS_FQN)
      );
    }
    else if (signature instanceof RbsNilLiteralSignature) {
      return new RbsQualifiedNameTypeSignature(RbsFqns.NIL_CLASS_FQN);
    }
    else if (signature instanceof RbsQualifiedNameTypeSignature qualifiedNameTypeSignature && qualifiedNameTypeSignature.isTypeAliasReference()) {
      // An alias reference is replaced by the alias's target signature; the caller then applies
      // the resolver to that result.
      return new RbsTypeAliasSymbol(Fqn.of(qualifiedNameTypeSignature.getQualifiedName())).getTypeSignature(myProject, mySearchScope);
    }
    else if (signature instanceof RbsOptionalTypeSignature) {
      // T? becomes T | NilClass, so isSubtypeImpl treats it as a union: every part must be a
      // subtype when it is the child, and any part suffices when it is the parent.
      return RbsUnionTypeSignature.of(
        ((RbsOptionalTypeSignature)signature).getTypeSignature(),
        new RbsQualifiedNameTypeSignature(RbsFqns.NIL_CLASS_FQN)
      );
    }
    else {
      return signature;
    }
  }

  /**
   * One visitor per child/parent pair; the parent is fixed and each visit method either sets the
   * result or leaves it at false.
   */
  private final class MyVisitor implements RbsTypeSignatureVisitor {
    private final RbsTypeSignature myParentTypeSignature;
    private final Ref<Boolean> myIsSubtypeRef = new Ref<>(false);

    private MyVisitor(@NotNull RbsTypeSignature parentTypeSignature) {
      myParentTypeSignature = parentTypeSignature;
    }

    @Override
    public void visitIntegerLiteralSignature(@NotNull RbsIntegerLiteralSignature signature) {
      // A literal parent of the same kind needs an equal literal, so 1 against 2 is false. For any
      // other parent the child is retried as Integer, so 1 against Integer goes through
      // isAncestor. 1 against "x" also becomes a named-type check, which fails because a string
      // literal has no container symbol.
      if (myParentTypeSignature instanceof RbsIntegerLiteralSignature) {
        myIsSubtypeRef.set(signature.getLiteral().equals(((RbsIntegerLiteralSignature)myParentTypeSignature).getLiteral()));
      }
      else {
        new RbsQualifiedNameTypeSignature(RbsFqns.INTEGER_FQN).accept(this);
      }
    }

    @Override
    public void visitKeywordTypeSignature(@NotNull RbsKeywordTypeSignature signature) {
      if (GLOBAL_SUBTYPES.contains(signature)) {
        myIsSubtypeRef.set(true);
      }
    }

    /**
     * A proc child is accepted only by the checks in isSubtypeImpl that run before the visitor,
     * such as a catch-all parent.
     */
    @Override
    public void visitProcTypeSignature(@NotNull RbsProcTypeSignature signature) {
    }

    @Override
    public void visitQualifiedNameTypeSignature(@NotNull RbsQualifiedNameTypeSignature signature) {
      myIsSubtypeRef.set(isAncestor(signature, myParentTypeSignature));
    }

    @Override
    public void visitRecordTypeSignature(@NotNull RbsRecordTypeSignature signature) {
      if (myParentTypeSignature instanceof RbsRecordTypeSignature parentRecordTypeSignature) {
        // Width rule: the child needs at least as many fields, and every parent field must exist
        // by name in the child with a subtype value. Extra child fields are allowed, so {a:
        // Integer, b: String} <: {a: Integer} holds.
        if (signature.getFields().size() < parentRecordTypeSignature.getFields().size()) {
          return;
        }
        for (Pair<String, RbsTypeSignature> parentField : parentRecordTypeSignature.getFields()) {
          Pair<String, RbsTypeSignature> field = ContainerUtil.find(signature.getFields(), it -> it.getFirst().equals(parentField.getFirst()));
          if (field == null || !isSubtype(field.getSecond(), parentField.getSecond())) {
            return;
          }
        }
        myIsSubtypeRef.set(true);
      }
      else {
        // Against a non-record parent the record is viewed as Hash[Symbol, union of its field
        // types]. For example, {a: Integer, b: String} becomes Hash[Symbol, Integer | String], and
        // an empty record becomes Hash[Symbol, untyped].
        RbsQualifiedNameTypeSignature symbolTypeSignature = new RbsQualifiedNameTypeSignature(RbsFqns.SYMBOL_FQN);
        RbsTypeSignature elementTypeSignature =
          signature.getFields().stream()
            .map(it -> it.getSecond())
            .reduce(RbsUnionTypeSignature::of)
            .orElse(RbsKeywordTypeSignature.UNTYPED);
        new RbsQualifiedNameTypeSignature(RbsFqns.HASH_FQN, List.of(symbolTypeSignature, elementTypeSignature)).accept(this);
      }
    }

    @Override
    public void visitSingletonTypeSignature(@NotNull RbsSingletonTypeSignature signature) {
      myIsSubtypeRef.set(isAncestor(signature, myParentTypeSignature));
    }

    @Override
    public void visitStringLiteralSignature(@NotNull RbsStringLiteralSignature signature) {
      if (myParentTypeSignature instanceof RbsStringLiteralSignature) {
        myIsSubtypeRef.set(signature.getLiteral().equals(((RbsStringLiteralSignature)myParentTypeSignature).getLiteral()));
      }
      else {
        new RbsQualifiedNameTypeSignature(RbsFqns.STRING_FQN).accept(this);
      }
    }

    @Override
    public void visitSymbolLiteralSignature(@NotNull RbsSymbolLiteralSignature signature) {
      if (myParentTypeSignature instanceof RbsSymbolLiteralSignature) {
        myIsSubtypeRef.set(signature.getLiteral().equals(((RbsSymbolLiteralSignature)myParentTypeSignature).getLiteral()));
      }
      else {
        new RbsQualifiedNameTypeSignature(RbsFqns.SYMBOL_FQN).accept(this);
      }
    }

    @Override
    public void visitTupleTypeSignature(@NotNull RbsTupleTypeSignature signature) {
      if (myParentTypeSignature instanceof RbsTupleTypeSignature parentTupleTypeSignature) {
        // Tuples must have the same length and be subtypes position by position; [Integer] against
        // [Integer, String] is false.
        if (signature.getTypeSignatures().size() != parentTupleTypeSignature.getTypeSignatures().size()) {
          return;
        }
        for (int i = 0; i < signature.getTypeSignatures().size(); i++) {
          if (!isSubtype(signature.getTypeSignatures().get(i), parentTupleTypeSignature.getTypeSignatures().get(i))) {
            return;
          }
        }
        myIsSubtypeRef.set(true);
      }
      else {
        // Against a non-tuple parent the tuple is viewed as an Array of the union of its elements,
        // e.g. [Integer, String] as Array[Integer | String], and an empty tuple as Array[untyped].
        RbsTypeSignature elementTypeSignature = RbsUnionTypeSignature.of(signature.getTypeSignatures()).orElse(RbsKeywordTypeSignature.UNTYPED);
        new RbsQualifiedNameTypeSignature(RbsFqns.ARRAY_FQN, List.of(elementTypeSignature)).accept(this);
      }
    }

    @Override
    public void visitTypeVariableReferenceSignature(@NotNull RbsTypeVariableReferenceSignature signature) {
      myIsSubtypeRef.set(isAncestor(signature, myParentTypeSignature));
    }

    /**
     * Named types map to any container symbol found for their name, singleton types to the
     * singleton symbol, and type variables to the container of their first resolvable upper bound
     * or to BasicObject. Every other kind leaves the result null, which makes isAncestor return
     * false.
     */
    private @Nullable RbsContainerSymbol findContainerSymbol(@NotNull RbsTypeSignature typeSignature) {
      Ref<RbsContainerSymbol> containerSymbolRef = new Ref<>();
      typeSignature.accept(new RbsTypeSignatureVisitor() {
        @Override
        public void visitQualifiedNameTypeSignature(@NotNull RbsQualifiedNameTypeSignature signature) {
          RbsContainerSymbol.find(myProject, mySearchScope, Fqn.of(signature.getQualifiedName()))
            .findAny()
            .ifPresent(containerSymbolRef::set);
        }

        @Override
        public void visitSingletonTypeSignature(@NotNull RbsSingletonTypeSignature signature) {
          RbsSingletonSymbol.find(myProject, mySearchScope, Fqn.of(signature.getTypeSignature().getQualifiedName()))
            .findAny()
            .ifPresent(containerSymbolRef::set);
        }

        @Override
        public void visitTypeVariableReferenceSignature(@NotNull RbsTypeVariableReferenceSignature signature) {
          List<RbsTypeVariableSymbol> typeVariableSymbols = new ArrayList<>();
          if (myInvocationPoint != null) {
            // The reference type selects whether the name is looked up among container, method or
            // type-alias type variables visible at the invocation point.
            typeVariableSymbols.addAll(switch (signature.getReferenceType()) {
              case CONTAINER_VARIABLE -> RbsResolveUtil.resolveTypeNameToContainerTypeVariables(signature.getName(), myInvocationPoint);
              case METHOD_VARIABLE -> RbsResolveUtil.resolveTypeNameToMethodTypeVariables(signature.getName(), myInvocationPoint);
              case TYPE_ALIAS_VARIABLE -> RbsResolveUtil.resolveTypeNameToTypeAliasTypeVariables(signature.getName(), myInvocationPoint);
            });
          }
          // Use the first resolvable upper bound, falling back to BasicObject
          typeVariableSymbols.stream()
            .flatMap(it -> Stream.ofNullable(it.getUpperBound()))
            .map(it -> it.apply(new RbsTypeSignatureResolver(myProject, mySearchScope)))
            .flatMap(it -> Stream.ofNullable(MyVisitor.this.findContainerSymbol(it)))
            .findFirst()
            .or(() -> RbsClassSymbol.find(myProject, mySearchScope, RbsFqns.BASIC_OBJECT_FQN))
            .ifPresent(containerSymbolRef::set);
        }
      });
      return containerSymbolRef.get();
    }

    /**
     * Child type arguments come only from a named child; singleton and type-variable children
     * contribute none. Parent arguments are the explicit ones of a named parent, or else the upper
     * bounds of the parent symbol's own type variables, with untyped wherever no bound exists.
     */
    private boolean isAncestor(@NotNull RbsTypeSignature childSignature, @NotNull RbsTypeSignature parentSignature) {
      RbsContainerSymbol childSymbol = findContainerSymbol(childSignature);
      RbsContainerSymbol parentSymbol = findContainerSymbol(parentSignature);
      if (childSymbol == null || parentSymbol == null) {
        return false;
      }

      List<RbsTypeSignature> childTypeArgumentSignatures;
      if (childSignature instanceof RbsQualifiedNameTypeSignature) {
        childTypeArgumentSignatures = ((RbsQualifiedNameTypeSignature)childSignature).getTypeArgumentSignatures();
      }
      else {
        childTypeArgumentSignatures = Collections.emptyList();
      }

      List<RbsTypeSignature> parentTypeArgumentSignatures = new ArrayList<>();
      if (parentSignature instanceof RbsQualifiedNameTypeSignature) {
        parentTypeArgumentSignatures.addAll(((RbsQualifiedNameTypeSignature)parentSignature).getTypeArgumentSignatures());
      }
      else {
        parentSymbol.getTypeVariableSymbols(myProject, mySearchScope).toHashMap().forEach((index, typeVariableSymbols) -> {
          // Indices may arrive in any order or with gaps, so the list is padded with untyped
          // first. Index 2 on an empty list adds three entries and then sets position 2.
          while (parentTypeArgumentSignatures.size() <= index) {
            parentTypeArgumentSignatures.add(RbsKeywordTypeSignature.UNTYPED);
          }
          // When several type-variable symbols share an index, only the first one's upper bound is
          // used.
          parentTypeArgumentSignatures.set(index, ObjectUtils.coalesce(ContainerUtil.getFirstItem(typeVariableSymbols).getUpperBound(), RbsKeywordTypeSignature.UNTYPED));
        });
      }

      return isAncestor(childSymbol, childTypeArgumentSignatures, parentSymbol, parentTypeArgumentSignatures);
    }

    private boolean isAncestor(
      @NotNull RbsContainerSymbol childSymbol,
      @NotNull List<RbsTypeSignature> childTypeArgumentSignatures,
      @NotNull RbsContainerSymbol parentSymbol,
      @NotNull List<RbsTypeSignature> parentTypeArgumentSignatures
    ) {
      // Interfaces are compared by member-set equality alone, so type arguments are ignored on
      // this path.
      if (childSymbol instanceof RbsInterfaceSymbol || parentSymbol instanceof RbsInterfaceSymbol) {
        // Interfaces are matched structurally: the child must have every member of the parent
        var childChildren = childSymbol.allChildren(myProject, mySearchScope).collect(Collectors.toSet());
        var parentChildren = parentSymbol.allChildren(myProject, mySearchScope).collect(Collectors.toSet());
        return childChildren.containsAll(parentChildren);
      }
      else {
        // The binding holds the containers the child can be related to through its inheritance. A
        // parent missing from it is not an ancestor, whatever the arguments are.
        Map<RbsContainerSymbol, Function<RbsTypeSignature, RbsTypeSignature>> binding = childSymbol.getTypeVariableBinding(myProject, mySearchScope);
        if (!binding.containsKey(parentSymbol)) {
          return false;
        }

        MultiMap<Integer, RbsContainerTypeVariableSymbol> typeVariableSymbols =
          parentSymbol.getTypeVariableSymbols(myProject, mySearchScope);
        // The loop bound is the highest type-variable index plus one. A parent with no type
        // variables gives 0, so the loop is skipped and the result is true.
        int max = typeVariableSymbols.keySet().stream()
          .max(Comparator.naturalOrder())
          .map(it -> it + 1)
          .orElse(0);

        for (int i = 0; i < max; i++) {
          RbsContainerTypeVariableSymbol typeVariableSymbol = ContainerUtil.getFirstItem(typeVariableSymbols.get(i));
          if (typeVariableSymbol != null) {
            // A placeholder reference "#i" to the parent's i-th variable is rewritten through the
            // binding into terms of the child's variables, then the child's arguments are
            // substituted and the result resolved. For instance, if the binding rewrites #0 to
            // Array[X] and the child arguments are [Integer], the result is Array[Integer].
            RbsTypeSignature boundTypeArgumentSignature = new RbsTypeVariableReferenceSignature(
              RbsTypeVariableReferenceSignature.ReferenceType.CONTAINER_VARIABLE,
              "#" + i,
              i
            ).apply(binding.get(parentSymbol)).apply(new RbsTypeSignatureBinding(
              RbsTypeVariableReferenceSignature.ReferenceType.CONTAINER_VARIABLE,
              childTypeArgumentSignatures
            )).apply(new RbsTypeSignatureResolver(myProject, mySearchScope));
            // A missing parent argument defaults to untyped, which appears in both global lists.
            RbsTypeSignature parentTypeArgumentSignature = ContainerUtil.getOrElse(parentTypeArgumentSignatures, i, RbsKeywordTypeSignature.UNTYPED);

            // Invariant positions need subtyping in both directions, covariant ones bound <:
            // parent argument, and contravariant ones the reverse. For example, Integer against
            // Numeric passes a covariant position but fails an invariant one, because Numeric <:
            // Integer is false.
            switch (typeVariableSymbol.getVariance()) {
              case INVARIANT -> {
                if (!isSubtype(boundTypeArgumentSignature, parentTypeArgumentSignature) ||
                    !isSubtype(parentTypeArgumentSignature, boundTypeArgumentSignature)) {
                  return false;
                }
              }
              case COVARIANT -> {
                if (!isSubtype(boundTypeArgumentSignature, parentTypeArgumentSignature)) {
                  return false;
                }
              }
              case CONTRAVARIANT -> {
                if (!isSubtype(parentTypeArgumentSignature, boundTypeArgumentSignature)) {
                  return false;
                }
              }
            }
          }
        }
        return true;
      }
    }
  }
}
