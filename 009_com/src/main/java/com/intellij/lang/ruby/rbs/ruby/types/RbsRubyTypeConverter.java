/*
 * Converts RBS type signatures into Ruby plugin types paired with a nilability flag by walking
 * each signature with a visitor. The public convert overloads fill in defaults and all reach one
 * private convert, which builds a fresh MyVisitor, lets the signature dispatch to its matching
 * visit method, and wraps the type and nil flag the visitor left behind. Composite signatures
 * (unions, intersections, optionals, procs, tuples, type arguments and aliases) call back into
 * that private convert. Each call passes on the context type, the container and local type
 * variable bindings, and the set of type aliases already being expanded. Type variables are
 * resolved by position in those binding lists, and a null result means no visit method produced a
 * type.
 */
package com.intellij.lang.ruby.rbs.ruby.types;

import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.psi.data.RbsBooleanLiteralSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsIntegerLiteralSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsIntersectionTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsKeywordTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsNilLiteralSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsOptionalTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsQualifiedNameTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsSingletonTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsStringLiteralSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsSymbolLiteralSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTupleTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignatureResolver;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignatureVisitor;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeVariableReferenceSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsUnionTypeSignature;
import com.intellij.lang.ruby.rbs.ruby.codeInsight.symbols.RbsRubyMethodSymbol;
import com.intellij.lang.ruby.rbs.ruby.codeInsight.types.RbsRubyAliasType;
import com.intellij.lang.ruby.rbs.ruby.codeInsight.types.RbsRubyInterfaceType;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.lang.ruby.rbs.util.RbsFqns;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.v2.SingletonClassSymbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeFactory;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeUtil;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeWithNilability;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.REmptyType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RIntersectionTypeImpl;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RProcType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RUnionTypeImpl;
import org.jetbrains.plugins.ruby.util.StreamUtil;

/**
 * Holds only static conversion entry points and is never instantiated.
 */
public final class RbsRubyTypeConverter {

  private RbsRubyTypeConverter() {}

  /**
   * Converts with no context type and empty binding lists. As a result, the self keyword yields no
   * type, and every type variable reference falls back to RTypeWithNilability.EMPTY.
   */
  public static @Nullable RTypeWithNilability convert(@NotNull Project project,
                                                      @NotNull SearchScope searchScope,
                                                      @NotNull RbsTypeSignature signature,
                                                      @Nullable PsiElement invocationPoint) {
    return convert(project, searchScope, null, Collections.emptyList(), Collections.emptyList(), signature, invocationPoint);
  }

  public static @Nullable RTypeWithNilability convert(@NotNull Project project,
                                                      @NotNull SearchScope searchScope,
                                                      @Nullable RType contextType,
                                                      @NotNull RbsTypeSignature signature,
                                                      @Nullable PsiElement invocationPoint) {
    // Container type variable bindings are taken from the context type's own type arguments. A
    // missing context is replaced by REmptyType, so the extractor is never handed a null type.
    var containerTypeVariableTypes = RbsRubyTypeVariableExtractor.getTypeArguments(
      new RTypeWithNilability(ObjectUtils.coalesce(contextType, REmptyType.INSTANCE)));
    return convert(project, searchScope, contextType, containerTypeVariableTypes, Collections.emptyList(), signature, invocationPoint);
  }

  public static @Nullable RTypeWithNilability convert(@NotNull Project project,
                                                      @NotNull SearchScope searchScope,
                                                      @Nullable RType contextType,
                                                      @NotNull List<RTypeWithNilability> containerTypeVariableTypes,
                                                      @NotNull List<RTypeWithNilability> localTypeVariableTypes,
                                                      @NotNull RbsTypeSignature signature,
                                                      @Nullable PsiElement invocationPoint) {
    // Starts with an empty set of visited type aliases, so any alias may be expanded once along
    // each recursion path.
    return convert(project, searchScope, contextType, containerTypeVariableTypes, localTypeVariableTypes, Collections.emptySet(),
                   signature, invocationPoint);
  }

  private static @Nullable RTypeWithNilability convert(@NotNull Project project,
                                                       @NotNull SearchScope searchScope,
                                                       @Nullable RType contextType,
                                                       @NotNull List<RTypeWithNilability> containerTypeVariableTypes,
                                                       @NotNull List<RTypeWithNilability> localTypeVariableTypes,
                                                       @NotNull Set<RbsTypeAliasSymbol> visitedTypeAliasSymbols,
                                                       @NotNull RbsTypeSignature signature,
                                                       @Nullable PsiElement invocationPoint) {
    // A new visitor is built for every signature, including nested ones, so the result fields
    // myType and myCanBeNil are never shared between sibling conversions.
    var visitor = new MyVisitor(project, searchScope, contextType, containerTypeVariableTypes, localTypeVariableTypes,
                                visitedTypeAliasSymbols, invocationPoint);
    signature.accept(visitor);
    // A visitor that never assigned myType produces null. Otherwise its type is paired with the
    // nil flag, which stays NO unless some visit method changed it.
    return ObjectUtils.doIfNotNull(visitor.myType, it -> new RTypeWithNilability(it, visitor.myCanBeNil));
  }

  /**
   * Each visit method writes its result into myType and myCanBeNil. The convert helpers at the
   * bottom recurse into child signatures with the same context and bindings.
   */
  private static final class MyVisitor implements RbsTypeSignatureVisitor {

    private final Project myProject;
    private final SearchScope mySearchScope;
    private final @Nullable RType myContextType;
    private final List<RTypeWithNilability> myContainerTypeVariableTypes;
    private final List<RTypeWithNilability> myLocalTypeVariableTypes;
    private final Set<RbsTypeAliasSymbol> myVisitedTypeAliasSymbols;
    private final @Nullable PsiElement myInvocationPoint;
    /**
     * Stays null when the visited signature yields nothing, for example the class keyword without
     * a context symbol, and the outer convert then returns null.
     */
    private RType myType;
    private ThreeState myCanBeNil = ThreeState.NO;

    private MyVisitor(@NotNull Project project,
                      @NotNull SearchScope searchScope,
                      @Nullable RType contextType,
                      @NotNull List<RTypeWithNilability> containerTypeVariableTypes,
                      @NotNull List<RTypeWithNilability> localTypeVariableTypes,
                      @NotNull Set<RbsTypeAliasSymbol> visitedTypeAliasSymbols,
                      @Nullable PsiElement invocationPoint) {
      myProject = project;
      mySearchScope = searchScope;
      myContextType = contextType;
      // The binding lists are copied, so later changes to the caller's lists cannot alter
      // positions this visitor resolves.
      myContainerTypeVariableTypes = List.copyOf(containerTypeVariableTypes);
      myLocalTypeVariableTypes = List.copyOf(localTypeVariableTypes);
      // Kept as a private mutable copy because alias expansion adds to it. The addition reaches
      // nested conversions along this path but not sibling visitors created elsewhere. Thus A | A
      // expands alias A in both members, while an alias that refers to itself stops at the second
      // visit.
      myVisitedTypeAliasSymbols = new HashSet<>(visitedTypeAliasSymbols);
      myInvocationPoint = invocationPoint;
    }

    @Override
    public void visitBooleanLiteralSignature(@NotNull RbsBooleanLiteralSignature signature) {
      // The literal's value picks the concrete true or false type instead of the general bool
      // type.
      myType = signature.getLiteral() ? RTypeFactory.createTrueType(myProject) : RTypeFactory.createFalseType(myProject);
    }

    @Override
    public void visitIntegerLiteralSignature(@NotNull RbsIntegerLiteralSignature signature) {
      // The literal's value is discarded; every integer literal becomes the plain integer type.
      myType = RTypeFactory.createIntType(myProject);
    }

    @Override
    public void visitIntersectionTypeSignature(@NotNull RbsIntersectionTypeSignature signature) {
      // Members whose conversion returns null are dropped before combining.
      var typeWithNilabilities = ContainerUtil.mapNotNull(signature.getTypeSignatures(), this::convert);
      // REmptyType stands for nil here, so this records whether any member was nil.
      var hasEmptyType = ContainerUtil.or(typeWithNilabilities, it -> it.getType() == REmptyType.INSTANCE);
      // Members are combined pairwise with intersect. If every member converted to null, nothing
      // is reduced and myType stays unset.
      typeWithNilabilities.stream().reduce(RTypeWithNilability::intersect).ifPresent(it -> {
        // When a nil member was present but the combined type is not REmptyType, the result is
        // flattened and REmptyType is appended as an explicit member. For Foo & nil, that gives an
        // intersection of Foo's parts plus REmptyType.
        if (hasEmptyType && it.getType() != REmptyType.INSTANCE) {
          var types = RTypeUtil.flattenUnionAndIntersectionType(it.getType());
          myType = RIntersectionTypeImpl.create(ContainerUtil.append(types, REmptyType.INSTANCE));
        }
        else {
          myType = it.getType();
        }
        // The nil flag comes from the reduced value, not from any single member.
        myCanBeNil = it.getCanBeNil();
      });
    }

    @Override
    public void visitKeywordTypeSignature(@NotNull RbsKeywordTypeSignature signature) {
      // The birth symbol of the context type is needed by both the class and instance keywords.
      var symbol = RTypeUtil.getBirthTypeSymbol(myContextType);
      switch (signature) {
        case BOOL -> myType = RTypeFactory.createBoolType(myProject);
        case CLASS -> {
          if (symbol != null) {
            // class maps to the singleton class of the context's symbol. Without a symbol, myType
            // stays unset.
            myType = RTypeFactory.createTypeBySymbol(symbol.getSingletonClassSymbol());
          }
        }
        case INSTANCE -> {
          // Inside a singleton (class-level) context, instance maps back to the origin symbol's
          // type. In any other context it is the context type itself.
          if (symbol instanceof SingletonClassSymbol) {
            myType = RTypeFactory.createTypeBySymbol(((SingletonClassSymbol)symbol).getOriginSymbol());
          }
          else {
            myType = myContextType;
          }
        }
        case SELF -> myType = myContextType;
        // Any other keyword leaves myType unset, so the conversion returns null.
        default -> {}
      }
    }

    @Override
    public void visitNilLiteralSignature(@NotNull RbsNilLiteralSignature signature) {
      // Nil has no type of its own here: it is REmptyType together with a YES nil flag.
      myType = REmptyType.INSTANCE;
      myCanBeNil = ThreeState.YES;
    }

    @Override
    public void visitOptionalTypeSignature(@NotNull RbsOptionalTypeSignature signature) {
      // The inner signature is visited by this same visitor, so its type lands directly in myType.
      signature.getTypeSignature().accept(this);
      // Set after the inner visit so it overrides whatever flag the inner type left. T? is
      // therefore nilable even when T alone converts with NO.
      myCanBeNil = ThreeState.YES;
    }

    @Override
    public void visitProcTypeSignature(@NotNull RbsProcTypeSignature signature) {
      List<RProcType.Parameter> parameters = new ArrayList<>();
      for (var parameter : signature.getParameters()) {
        // Parameter kinds are mapped by enum constant name. valueOf throws
        // IllegalArgumentException if RProcType.ParameterType has no constant of that name.
        var parameterType = RProcType.ParameterType.valueOf(parameter.getParameterType().name());
        // A parameter whose type cannot be converted still keeps its position, typed as
        // REmptyType; parameter nilability is dropped.
        var type = ObjectUtils.coalesce(convertWithoutNilability(parameter.getTypeSignature()), REmptyType.INSTANCE);
        parameters.add(new RProcType.Parameter(parameterType, parameter.getName(), type));
      }
      // A block is kept only if it converts to an RProcType; anything else becomes a null block
      // type.
      var blockType = ObjectUtils.tryCast(ObjectUtils.doIfNotNull(signature.getBlockTypeSignature(), this::convertWithoutNilability),
                                          RProcType.class);
      // An unconvertible return type becomes REmptyType, so the proc type is always built.
      var returnType = ObjectUtils.coalesce(convertWithoutNilability(signature.getReturnTypeSignature()), REmptyType.INSTANCE);
      myType = new RProcType(myProject, parameters, blockType, returnType);
    }

    @Override
    public void visitQualifiedNameTypeSignature(@NotNull RbsQualifiedNameTypeSignature signature) {
      // Set first from the signature's own nilable marker. Only the alias branch below may replace
      // it.
      myCanBeNil = ThreeState.fromBoolean(signature.isNilable());
      var name = signature.getQualifiedName();
      // Unconvertible type arguments become RTypeWithNilability.EMPTY rather than being dropped.
      // This keeps each argument at the position of the type variable it binds.
      var typeArguments = signature.getTypeArgumentSignatures().stream()
        .map(this::convert)
        .map(it -> ObjectUtils.coalesce(it, RTypeWithNilability.EMPTY))
        .collect(Collectors.toList());
      // An interface reference is built from the interface's method children, each wrapped as a
      // Ruby method symbol. If the interface is not found, myType stays unset.
      if (signature.isInterfaceReference()) {
        RbsInterfaceSymbol.find(myProject, mySearchScope, Fqn.of(name)).ifPresent(symbol -> {
          List<RbsRubyMethodSymbol> members = symbol.allChildren(myProject, mySearchScope)
            .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
            .map(it -> new RbsRubyMethodSymbol(myProject, it))
            .collect(Collectors.toList());
          myType = new RbsRubyInterfaceType(symbol, typeArguments, members);
        });
      }
      else if (signature.isTypeAliasReference()) {
        // an alias already being expanded is skipped to stop recursive expansion
        RbsTypeAliasSymbol.find(myProject, mySearchScope, Fqn.of(name))
          .filter(myVisitedTypeAliasSymbols::add)
          .map(symbol -> symbol.getTypeSignature(myProject, mySearchScope).apply(new RbsTypeSignatureResolver(myProject, mySearchScope)))
          .map(it -> convert(it, typeArguments))
          .ifPresent(it -> {
            // The alias body was converted with this reference's type arguments as the local
            // binding list, so the alias's own type variables resolve by position. The body's nil
            // flag replaces the one set from the nilable marker.
            myType = new RbsRubyAliasType(it.getType(), name, typeArguments);
            myCanBeNil = it.getCanBeNil();
          });
      }
      else if (RbsFqns.NIL_CLASS_FQN.isEquivalentTo(name)) {
        // NilClass becomes REmptyType, but unlike the nil literal its nil flag is YES only when
        // the reference carries the nilable marker.
        myType = REmptyType.INSTANCE;
      }
      else if (RbsFqns.TRUE_CLASS_FQN.isEquivalentTo(name)) {
        myType = RTypeFactory.createTrueType(myProject);
      }
      else if (RbsFqns.FALSE_CLASS_FQN.isEquivalentTo(name)) {
        myType = RTypeFactory.createFalseType(myProject);
      }
      else {
        // Other names are resolved by qualified name, with the type arguments stripped of
        // nilability. The invocation point is passed along to the factory.
        myType = RTypeFactory.createTypeByFQN(myProject, name, ContainerUtil.map(typeArguments, RTypeWithNilability::getType),
                                              myInvocationPoint);
      }
    }

    @Override
    public void visitSingletonTypeSignature(@NotNull RbsSingletonTypeSignature signature) {
      // Built only from the inner signature's qualified name, so any type arguments it carries are
      // not converted.
      myType = RTypeFactory.createSingletonTypeByFqn(myProject, signature.getTypeSignature().getQualifiedName(), myInvocationPoint);
    }

    @Override
    public void visitStringLiteralSignature(@NotNull RbsStringLiteralSignature signature) {
      // The literal's text is discarded; every string literal becomes the plain string type.
      myType = RTypeFactory.createStringType(myProject);
    }

    @Override
    public void visitSymbolLiteralSignature(@NotNull RbsSymbolLiteralSignature signature) {
      // Every symbol literal becomes the plain symbol type, whatever its name.
      myType = RTypeFactory.createSymbolType(myProject);
    }

    @Override
    public void visitTupleTypeSignature(@NotNull RbsTupleTypeSignature signature) {
      // Element nilability is dropped and unconvertible elements become REmptyType, so the tuple
      // keeps its length. The result is an Array collection type with one element type per
      // position.
      var types = ContainerUtil.map(ContainerUtil.map(signature.getTypeSignatures(), this::convertWithoutNilability),
                                    it -> ObjectUtils.coalesce(it, REmptyType.INSTANCE));
      myType = RTypeFactory.createRCollectionType(myProject, types, RbsFqns.ARRAY_FQN.join());
    }

    @Override
    public void visitTypeVariableReferenceSignature(@NotNull RbsTypeVariableReferenceSignature signature) {
      // Method and alias type variables share the local binding list; container variables use the
      // list derived from the context type.
      List<? extends RTypeWithNilability> types = switch (signature.getReferenceType()) {
        case CONTAINER_VARIABLE -> myContainerTypeVariableTypes;
        case METHOD_VARIABLE, TYPE_ALIAS_VARIABLE -> myLocalTypeVariableTypes;
      };
      // A position past the end of the list falls back to EMPTY. With two bindings, position 2
      // yields RTypeWithNilability.EMPTY. Otherwise both the bound type and its nil flag are
      // copied.
      setTypeWithNilability(ContainerUtil.getOrElse(types, signature.getPosition(), RTypeWithNilability.EMPTY));
    }

    @Override
    public void visitUnionTypeSignature(@NotNull RbsUnionTypeSignature signature) {
      // Members converting to null are dropped, and REmptyType marks a nil member, as in the
      // intersection case.
      var typeWithNilabilities = ContainerUtil.mapNotNull(signature.getTypeSignatures(), this::convert);
      var hasEmptyType = ContainerUtil.or(typeWithNilabilities, it -> it.getType() == REmptyType.INSTANCE);
      typeWithNilabilities.stream().reduce(RTypeWithNilability::union).ifPresent(it -> {
        // When a nil member existed but the union's type is not REmptyType, REmptyType is appended
        // to the flattened parts. String | nil thus keeps REmptyType as a member, and the nil flag
        // comes from the reduced value.
        if (hasEmptyType && it.getType() != REmptyType.INSTANCE) {
          var types = RTypeUtil.flattenUnionAndIntersectionType(it.getType());
          myType = RUnionTypeImpl.create(ContainerUtil.append(types, REmptyType.INSTANCE));
        }
        else {
          myType = it.getType();
        }
        myCanBeNil = it.getCanBeNil();
      });
    }

    /**
     * Recurses with this visitor's context, bindings and visited alias set unchanged.
     */
    private @Nullable RTypeWithNilability convert(@NotNull RbsTypeSignature signature) {
      return RbsRubyTypeConverter.convert(myProject, mySearchScope, myContextType, myContainerTypeVariableTypes, myLocalTypeVariableTypes,
                                          myVisitedTypeAliasSymbols, signature, myInvocationPoint);
    }

    /**
     * Used for alias bodies: the local bindings are replaced by the alias reference's type
     * arguments, while container bindings and visited aliases carry over.
     */
    private @Nullable RTypeWithNilability convert(@NotNull RbsTypeSignature signature,
                                                  @NotNull List<RTypeWithNilability> localTypeVariableTypes) {
      return RbsRubyTypeConverter.convert(myProject, mySearchScope, myContextType, myContainerTypeVariableTypes, localTypeVariableTypes,
                                          myVisitedTypeAliasSymbols, signature, myInvocationPoint);
    }

    /**
     * Drops the nil flag, for proc and tuple positions where only the type is kept. Returns null
     * if the child produced no type.
     */
    private @Nullable RType convertWithoutNilability(@NotNull RbsTypeSignature signature) {
      var type = RbsRubyTypeConverter.convert(myProject, mySearchScope, myContextType, myContainerTypeVariableTypes, myLocalTypeVariableTypes,
                                              myVisitedTypeAliasSymbols, signature, myInvocationPoint);
      return ObjectUtils.doIfNotNull(type, RTypeWithNilability::getType);
    }

    /**
     * Copies both halves of a resolved binding so a type variable keeps the nilability it was
     * bound with.
     */
    private void setTypeWithNilability(@NotNull RTypeWithNilability typeWithNilability) {
      myType = typeWithNilability.getType();
      myCanBeNil = typeWithNilability.getCanBeNil();
    }
  }
}
