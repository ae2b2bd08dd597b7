/*
 * Connects Ruby code insight with RBS signatures. It maps Ruby scope elements and inferred Ruby
 * types to RBS container symbols, and finds the RBS parameter type that a call argument or method
 * parameter lines up with. It also filters overloaded proc or method signatures down to those
 * whose parameters accept a call's arguments. Each public isMatchingProcTypeSignature overload
 * gathers a project, a search scope (the resolve scope intersected with the RBS collection scope),
 * a receiver type, converted arguments and a block flag, then delegates to one private matcher,
 * which the matchingSignatures collectors wrap for stream pipelines. The class has no fields and
 * every method is static.
 */
package com.intellij.lang.ruby.rbs.ruby.types;

import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsSingletonSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsSearchScope;
import com.intellij.lang.ruby.rbs.psi.data.RbsMethodTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsQualifiedNameTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignatureResolver;
import com.intellij.lang.ruby.rbs.ruby.codeInsight.types.RbsRubyInterfaceType;
import com.intellij.lang.ruby.rbs.ruby.model.impl.RbsRubyContainerSymbol;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.lang.ruby.rbs.util.RbsFqns;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution.SymbolicExecutionContext;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution.SymbolicTypeInferenceProvider;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution.TypeInferenceComponent;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution.instance.TypeInferenceInstance;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbolicExecution.symbolicExpression.SymbolicCall;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.SymbolUtil;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.v2.SingletonClassSymbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeUtil;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeWithNilability;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.REmptyType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.impl.RModuleType;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyPsiUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.ArgumentInfo;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RSingletonMethod;
import org.jetbrains.plugins.ruby.ruby.lang.psi.expressions.RBinaryExpression;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RBlockCall;

public final class RbsRubyTypeUtil {
  @Nullable
  public static RbsContainerSymbol findContainerSymbolForRubyElement(@NotNull Project project,
                                                                     @NotNull SearchScope searchScope,
                                                                     @NotNull PsiElement element) {
    // Takes the nearest scope context symbol of the element, which may be cached; with no such
    // symbol there is no container to return.
    final Symbol symbol = SymbolUtil.getScopeContextWithCaching(element);
    if (symbol == null) return null;

    // The name includes nesting and carries the symbol's PSI element, so the RBS lookup uses the
    // fully nested constant path.
    final Fqn fqn = Fqn.of(symbol.getFQNWithNesting(), symbol.getPsiElement());
    RbsContainerSymbol contextSymbol = null;
    // Only class-typed and module-typed symbols are searched among RBS declarations; any other
    // symbol type leaves contextSymbol null and falls through to the Ruby-backed container below.
    if (SymbolUtil.getClassTypes().contains(symbol.getType())) {
      contextSymbol = RbsClassSymbol.find(project, searchScope, fqn).orElse(null);
    } else if (SymbolUtil.getModuleTypes().contains(symbol.getType())) {
      contextSymbol = RbsModuleSymbol.find(project, searchScope, fqn).orElse(null);
    }

    if (contextSymbol != null) {
      // A singleton class symbol, or an element that is itself a singleton method, means
      // class-level context, so the RBS container is wrapped to expose its singleton side instead
      // of instance members.
      return (symbol instanceof SingletonClassSymbol || element instanceof RSingletonMethod)
        ? new RbsSingletonSymbol(contextSymbol)
        : contextSymbol;
    }

    // No RBS declaration was found, so a container built from the Ruby symbol and element is
    // returned; it may still be null.
    return RbsRubyContainerSymbol.create(symbol, element);
  }

  @Nullable
  public static RbsContainerSymbol findContainerSymbolForRubyType(@NotNull Project project,
                                                                  @NotNull SearchScope searchScope,
                                                                  @NotNull RType type) {
    // Interface types already hold their RBS symbol, so no name lookup is needed.
    if (type instanceof RbsRubyInterfaceType) {
      return ((RbsRubyInterfaceType)type).getSymbol();
    }

    // The birth type symbol is the symbol the type was created from; without one there is nothing
    // to look up.
    final Symbol symbol = RTypeUtil.getBirthTypeSymbol(type);
    if (symbol == null) return null;

    // Unlike the element-based variant, the name is built without a PSI element.
    final Fqn fqn = Fqn.of(symbol.getFQNWithNesting());
    RbsContainerSymbol contextSymbol = null;
    if (SymbolUtil.getClassTypes().contains(symbol.getType())) {
      contextSymbol = RbsClassSymbol.find(project, searchScope, fqn).orElse(null);
    } else if (SymbolUtil.getModuleTypes().contains(symbol.getType())) {
      contextSymbol = RbsModuleSymbol.find(project, searchScope, fqn).orElse(null);
    }

    if (contextSymbol != null) {
      // An RModuleType stands for the class or module object itself (for example the value of the
      // expression String), so its members are on the singleton side.
      return (symbol instanceof SingletonClassSymbol || type instanceof RModuleType)
        ? new RbsSingletonSymbol(contextSymbol)
        : contextSymbol;
    }

    // The fallback has no PSI element to attach, so it is created from the symbol alone.
    return RbsRubyContainerSymbol.create(symbol, null);
  }

  @Nullable
  public static RbsTypeSignature findMatchingParameterTypeSignature(@NotNull RbsProcTypeSignature signature,
                                                                     @NotNull List<? extends PsiElement> arguments,
                                                                     @NotNull PsiElement argument) {
    // The argument's position is its index in the given list, which is then used to pick a
    // positional parameter.
    return findMatchingParameterTypeSignature(
      signature,
      RbsRubyCallArgument.fromPsiElement(argument, false),
      arguments.indexOf(argument)
    );
  }

  @Nullable
  public static RbsTypeSignature findMatchingParameterTypeSignature(@NotNull RbsProcTypeSignature signature,
                                                                    @NotNull List<SymbolicCall.SymbolicArgumentInfo> argumentInfos,
                                                                    @NotNull SymbolicCall.SymbolicArgumentInfo argumentInfo) {
    // Same as the PSI variant, but the argument is described by symbolic execution data and
    // positioned by its index among the symbolic arguments.
    return findMatchingParameterTypeSignature(
      signature,
      RbsRubyCallArgument.fromSymbolicArgumentInfo(argumentInfo),
      argumentInfos.indexOf(argumentInfo)
    );
  }

  @Nullable
  public static RbsTypeSignature findMatchingParameterTypeSignature(@NotNull RbsProcTypeSignature signature,
                                                                    @NotNull List<ArgumentInfo> parameters,
                                                                    @NotNull ArgumentInfo parameter) {
    final ArgumentInfo.Type parameterType = parameter.getType();
    // A block parameter such as &blk maps straight to the signature's block type, with no index
    // needed.
    if (parameterType == ArgumentInfo.Type.BLOCK) {
      return signature.getBlockTypeSignature();
    }

    // The index counts positional parameters only, found by name and kind, so keyword parameters
    // never shift it; for parameters (a, b, k:) parameter b gets index 1, and a non-positional
    // parameter gets -1.
    final int index = ContainerUtil.indexOf(
      ContainerUtil.filter(parameters, info -> info.getType().isPositional()),
      candidate -> candidate.getName().equals(parameter.getName()) && candidate.getType().equals(parameter.getType())
    );
    final RbsProcTypeSignature.Parameter matchingParameter = findMatchingParameter(signature, parameter, index);
    if (matchingParameter == null) return null;

    final RbsTypeSignature typeSignature = matchingParameter.getTypeSignature();
    // For *args or **opts the RBS signature declares the element type, so it is wrapped to
    // describe the whole Ruby variable: *args matched to a rest of type String yields
    // Array[String], and **opts matched to a keyword rest of type Integer yields Hash[Symbol,
    // Integer].
    if (parameterType == ArgumentInfo.Type.ARRAY || parameterType == ArgumentInfo.Type.HASH) {
      return switch (matchingParameter.getParameterType()) {
        case POSITIONAL_REST -> new RbsQualifiedNameTypeSignature(RbsFqns.ARRAY_FQN, List.of(typeSignature));
        case KEYWORD_REST -> new RbsQualifiedNameTypeSignature(RbsFqns.HASH_FQN, List.of(new RbsQualifiedNameTypeSignature(RbsFqns.SYMBOL_FQN), typeSignature));
        default -> typeSignature;
      };
    }

    return typeSignature;
  }

  /**
   * Treats a binary expression as a call with its right operand as the only argument, no block and
   * no receiver type.
   */
  public static boolean isMatchingProcTypeSignature(@NotNull RBinaryExpression expression,
                                                    @NotNull PsiElement argument,
                                                    @NotNull RbsProcTypeSignature procTypeSignature) {
    final Project project = expression.getProject();
    final SearchScope searchScope = expression.getResolveScope().intersectWith(RbsSearchScope.collectionScope(expression));
    final RType contextType = REmptyType.INSTANCE;
    // Stream.ofNullable gives an empty argument list when the right operand is missing; the flag
    // passed for the operand is true only when it starts before argument.
    final List<RbsRubyCallArgument> arguments = Stream.ofNullable(expression.getRightOperand())
      .map(operand -> RbsRubyCallArgument.fromPsiElement(operand, operand.getTextOffset() < argument.getTextOffset()))
      .collect(Collectors.toList());

    // A null invocation point is passed because no symbolic execution context exists here.
    return isMatchingProcTypeSignature(project, searchScope, contextType, arguments, false, procTypeSignature, null);
  }

  public static boolean isMatchingProcTypeSignature(@NotNull RPossibleCall call,
                                                    @NotNull RbsProcTypeSignature procTypeSignature) {
    final Project project = call.getProject();
    final SearchScope searchScope = call.getResolveScope().intersectWith(RbsSearchScope.collectionScope(call));
    final RType contextType = REmptyType.INSTANCE;
    // Every argument of a plain call is converted with the flag set to true.
    final List<RbsRubyCallArgument> arguments = ContainerUtil.map(call.getArguments(), s -> RbsRubyCallArgument.fromPsiElement(s, true));
    // A block counts as given for a block call or whenever the PSI utility reports one attached to
    // the call.
    final boolean isBlockGiven = call instanceof RBlockCall || RubyPsiUtil.isBlockGivenToPsiElement(call);

    return isMatchingProcTypeSignature(project, searchScope, contextType, arguments, isBlockGiven, procTypeSignature, null);
  }

  public static boolean isMatchingProcTypeSignature(@NotNull RPossibleCall call,
                                                    @NotNull PsiElement argument,
                                                    @NotNull RbsProcTypeSignature procTypeSignature) {
    final Project project = call.getProject();
    final SearchScope searchScope = call.getResolveScope().intersectWith(RbsSearchScope.collectionScope(call));
    final RType contextType = REmptyType.INSTANCE;
    // The flag is true only for arguments whose text starts before the given argument, so the
    // argument of interest and any after it are converted differently.
    final List<RbsRubyCallArgument> arguments = ContainerUtil.map(
      call.getArguments(),
      s -> RbsRubyCallArgument.fromPsiElement(s, s.getTextOffset() < argument.getTextOffset())
    );
    final boolean isBlockGiven = call instanceof RBlockCall || RubyPsiUtil.isBlockGivenToPsiElement(call);

    return isMatchingProcTypeSignature(project, searchScope, contextType, arguments, isBlockGiven, procTypeSignature, null);
  }

  public static boolean isMatchingProcTypeSignature(@NotNull Project project,
                                                    @NotNull SymbolicExecutionContext context,
                                                    @NotNull SymbolicCall symbolicCall,
                                                    TypeInferenceInstance.@NotNull CallContext callContext,
                                                    @NotNull RbsProcTypeSignature procTypeSignature,
                                                    @Nullable PsiElement invocationPoint) {
    // The PSI element from the call context defines the resolve scope used for converting
    // signature types.
    final PsiElement element = callContext.getElement();
    final SearchScope searchScope = element.getResolveScope().intersectWith(RbsSearchScope.collectionScope(element));
    final TypeInferenceComponent component = context.getComponent(TypeInferenceComponent.class);
    // Unlike the PSI variants, the real receiver type is inferred here, so signature types are
    // converted relative to the actual receiver.
    final RType contextType = SymbolicTypeInferenceProvider.getReceiverType(symbolicCall, component, callContext);
    final List<RbsRubyCallArgument> arguments = ContainerUtil.map(
      symbolicCall.getArguments(),
      s -> RbsRubyCallArgument.fromSymbolicArgumentInfo(context, s)
    );
    // The block flag comes from the symbolic call rather than from PSI inspection.
    final boolean isBlockGiven = symbolicCall.isBlockGiven();

    return isMatchingProcTypeSignature(project, searchScope, contextType, arguments, isBlockGiven, procTypeSignature, invocationPoint);
  }

  public static @NotNull <T extends RbsProcTypeSignature> Collector<T, ?, Stream<T>> matchingSignatures(@NotNull RBinaryExpression expression,
                                                                                                        @NotNull PsiElement argument) {
    // Buffers all signatures first; a lone signature passes unfiltered because there is no
    // overload to choose between, so even a mismatching call keeps it, while two or more are
    // filtered by the binary-expression matcher and an empty input yields an empty stream.
    return Collectors.collectingAndThen(
      Collectors.toList(),
      signatures -> {
        if (signatures.size() == 1) return signatures.stream();
        return signatures.stream().filter(signature -> isMatchingProcTypeSignature(expression, argument, signature));
      }
    );
  }

  public static @NotNull <T extends RbsProcTypeSignature> Collector<T, ?, Stream<T>> matchingSignatures(@NotNull RPossibleCall call) {
    return Collectors.collectingAndThen(
      Collectors.toList(),
      signatures -> {
        // One candidate is kept as is; otherwise only signatures accepting the call's arguments
        // and block state survive.
        if (signatures.size() == 1) return signatures.stream();
        return signatures.stream().filter(signature -> isMatchingProcTypeSignature(call, signature));
      }
    );
  }

  public static @NotNull <T extends RbsProcTypeSignature> Collector<T, ?, Stream<T>> matchingSignatures(@NotNull RPossibleCall possibleCall,
                                                                                                        @NotNull PsiElement argument) {
    return Collectors.collectingAndThen(
      Collectors.toList(),
      signatures -> {
        // Same single-candidate shortcut, with arguments flagged by their position relative to
        // argument.
        if (signatures.size() == 1) return signatures.stream();
        return signatures.stream().filter(signature -> isMatchingProcTypeSignature(possibleCall, argument, signature));
      }
    );
  }

  public static @NotNull <T extends RbsProcTypeSignature> Collector<T, ?, Stream<T>> matchingSignatures(@NotNull Project project,
                                                                                                        @NotNull SymbolicExecutionContext context,
                                                                                                        @NotNull SymbolicCall symbolicCall,
                                                                                                        TypeInferenceInstance.@NotNull CallContext callContext,
                                                                                                        @Nullable PsiElement invocationPoint) {
    return Collectors.collectingAndThen(
      Collectors.toList(),
      signatures -> {
        // Same single-candidate shortcut; matching uses the inferred receiver type and the
        // invocation point.
        if (signatures.size() == 1) return signatures.stream();
        return signatures.stream().filter(signature ->
          isMatchingProcTypeSignature(project, context, symbolicCall, callContext, signature, invocationPoint)
        );
      }
    );
  }

  /**
   * Call-argument side: a plain positional argument takes the positional parameter at index, or
   * else the positional rest; a key: value argument takes the keyword of that name, a null key
   * becoming the empty string, or else the keyword rest; every other argument kind gets no
   * parameter.
   */
  @Nullable
  private static RbsProcTypeSignature.Parameter findMatchingParameter(@NotNull RbsProcTypeSignature signature,
                                                                      @NotNull RbsRubyCallArgument argument,
                                                                      int index) {
    return switch (argument.getIncomingType()) {
      case NONE -> Optional.ofNullable(signature.findParameter(RbsProcTypeSignature.ParameterType.POSITIONAL_TYPES, index))
        .orElseGet(() -> signature.findParameter(RbsProcTypeSignature.ParameterType.POSITIONAL_REST));
      case ASSOC -> Optional.ofNullable(signature.findParameter(RbsProcTypeSignature.ParameterType.KEYWORD_TYPES, StringUtil.notNullize(argument.getKeyName())))
        .orElseGet(() -> signature.findParameter(RbsProcTypeSignature.ParameterType.KEYWORD_REST));
      default -> null;
    };
  }

  /**
   * Method-parameter side: each Ruby parameter kind is mapped to the matching RBS parameter kind.
   */
  @Nullable
  private static RbsProcTypeSignature.Parameter findMatchingParameter(@NotNull RbsProcTypeSignature signature,
                                                                      @NotNull ArgumentInfo parameter,
                                                                      int index) {
    return switch (parameter.getType()) {
      // A plain positional parameter falls back to the positional rest only when the signature is
      // not a method type signature; for method signatures an index past the declared positionals
      // gives null.
      case SIMPLE, PREDEFINED ->
        Optional.ofNullable(signature.findParameter(RbsProcTypeSignature.ParameterType.POSITIONAL_TYPES, index))
          .orElseGet(() -> !(signature instanceof RbsMethodTypeSignature)
            ? signature.findParameter(RbsProcTypeSignature.ParameterType.POSITIONAL_REST)
            : null
          );
      // A splat parameter can only match the positional rest.
      case ARRAY -> signature.findParameter(RbsProcTypeSignature.ParameterType.POSITIONAL_REST);
      // Required and optional keyword parameters are looked up by their Ruby parameter name.
      case KEYREQ, NAMED ->
        signature.findParameter(RbsProcTypeSignature.ParameterType.KEYWORD_TYPES, parameter.getName());
      // A double-splat parameter can only match the keyword rest.
      case HASH -> signature.findParameter(RbsProcTypeSignature.ParameterType.KEYWORD_REST);
      default -> null;
    };
  }

  @Nullable
  private static RbsTypeSignature findMatchingParameterTypeSignature(@NotNull RbsProcTypeSignature signature,
                                                                     @NotNull RbsRubyCallArgument argument,
                                                                     int index) {
    final RbsProcTypeSignature.Parameter matchingParameter = findMatchingParameter(signature, argument, index);
    if (matchingParameter == null) return null;

    final RbsTypeSignature typeSignature = matchingParameter.getTypeSignature();
    // A keyword or keyword-rest match is returned as Hash[Symbol, T] instead of the bare T, so a
    // key: value argument whose parameter is typed String yields Hash[Symbol, String].
    if (matchingParameter.isKeyword() || matchingParameter.isKeywordRest()) {
      return new RbsQualifiedNameTypeSignature(RbsFqns.HASH_FQN, List.of(new RbsQualifiedNameTypeSignature(RbsFqns.SYMBOL_FQN), typeSignature));
    }

    return typeSignature;
  }

  /**
   * Consumes parameters as arguments are matched: positional ones are taken in order and keywords
   * are removed once used, so each is matched at most once. The call is rejected if any argument
   * has no parameter, an argument type is definitely not a subtype, or a required parameter is
   * left over.
   */
  private static boolean isMatchingProcTypeSignature(@NotNull Project project,
                                                     @NotNull SearchScope searchScope,
                                                     @NotNull RType contextType,
                                                     @NotNull List<RbsRubyCallArgument> arguments,
                                                     boolean isBlockGiven,
                                                     @NotNull RbsProcTypeSignature procTypeSignature,
                                                     @Nullable PsiElement invocationPoint) {
    final List<RbsProcTypeSignature.Parameter> parameters = procTypeSignature.getParameters();
    final RbsProcTypeSignature blockTypeSignature = procTypeSignature.getBlockTypeSignature();
    // A LinkedList is used for poll(), which returns null once every positional parameter has been
    // consumed.
    final LinkedList<RbsProcTypeSignature.Parameter> positionalParameters = parameters.stream()
      .filter(RbsProcTypeSignature.Parameter::isPositional)
      .collect(Collectors.toCollection(LinkedList::new));
    // Collectors.toMap throws IllegalStateException if two keyword parameters share a name.
    final Map<String, RbsProcTypeSignature.Parameter> keywordParameters = parameters.stream()
      .filter(RbsProcTypeSignature.Parameter::isKeyword)
      .collect(Collectors.toMap(RbsProcTypeSignature.Parameter::getKeywordName, Function.identity()));
    final RbsProcTypeSignature.Parameter positionalRestParameter = ContainerUtil.find(parameters, RbsProcTypeSignature.Parameter::isPositionalRest);
    final RbsProcTypeSignature.Parameter keywordRestParameter = ContainerUtil.find(parameters, RbsProcTypeSignature.Parameter::isKeywordRest);

    // A required block that is not supplied rejects the signature, and so does a supplied block
    // when the signature declares none; an optional block accepts either.
    if (blockTypeSignature != null && !procTypeSignature.isBlockOptional() && !isBlockGiven) return false;
    if (blockTypeSignature == null && isBlockGiven) return false;

    for (RbsRubyCallArgument argument : arguments) {
      switch (argument.getIncomingType()) {
        case NONE -> {
          // The next unconsumed positional parameter is taken, else the rest parameter, which is
          // never consumed; for (Integer, *String) with arguments 1, "a", "b" the first takes
          // Integer and both strings fall to the rest.
          final RbsProcTypeSignature.Parameter parameter = ObjectUtils.coalesce(positionalParameters.poll(), positionalRestParameter);
          if (parameter == null) return false;

          final RType argumentType = argument.getType();
          // The converted parameter type has its nilability dropped, so only the bare type is
          // compared.
          final RType parameterType = ObjectUtils.doIfNotNull(
            RbsRubyTypeConverter.convert(project, searchScope, contextType, parameter.getTypeSignature(), invocationPoint),
            RTypeWithNilability::getType
          );

          // Only a definite NO rejects; an uncertain subtype check still lets the signature match.
          if (RTypeUtil.isSubtype(argumentType, parameterType) == ThreeState.NO) return false;

        }
        case ASSOC -> {
          // Removing the keyword keeps it from matching twice and from being counted as missing
          // below; unknown keys fall back to the keyword rest, and with none the signature fails.
          final RbsProcTypeSignature.Parameter parameter = ObjectUtils.coalesce(keywordParameters.remove(argument.getKeyName()), keywordRestParameter);
          if (parameter == null) return false;

          final RType argumentType = argument.getType();
          final RType parameterType = ObjectUtils.doIfNotNull(
            RbsRubyTypeConverter.convert(project, searchScope, contextType, parameter.getTypeSignature(), invocationPoint),
            RTypeWithNilability::getType
          );

          if (RTypeUtil.isSubtype(argumentType, parameterType) == ThreeState.NO) return false;
        }

        // splatted or forwarded arguments can't be matched one by one, so the signature is accepted
        case ARRAY_TO_ARG, HASH_TO_ARG, FORWARDING -> {
          // This returns at once, so any later arguments and the required-parameter checks below
          // are skipped.
          return true;
        }

        case BLOCK -> {
          // A block argument passes whenever the signature declares a block type, without
          // comparing types.
          if (blockTypeSignature == null) return false;
        }
      }
    }

    // Required positionals left unconsumed mean too few arguments: for (Integer, String) with the
    // single argument 1, String remains and the match fails.
    if (ContainerUtil.exists(positionalParameters, RbsProcTypeSignature.Parameter::isRequired)) {
      return false;
    }

    // Any required keyword still in the map was never supplied by the call.
    if (ContainerUtil.exists(keywordParameters.values(), RbsProcTypeSignature.Parameter::isRequired)) {
      return false;
    }

    return true;
  }

  @Nullable
  public static RbsTypeSignature extractArrayTypeVariableTypeSignature(@NotNull Project project,
                                                                       @NotNull SearchScope searchScope,
                                                                       @NotNull RbsTypeSignature signature) {
    // Resolves the signature first, then requires an Array type and returns its first type
    // argument; Array[String] yields String, and an Array with no type arguments yields null.
    final RbsTypeSignature resolvedSignature = signature.apply(new RbsTypeSignatureResolver(project, searchScope));
    if (!(resolvedSignature instanceof RbsQualifiedNameTypeSignature)) return null;
    if (!RbsFqns.ARRAY_FQN.isEquivalentTo(((RbsQualifiedNameTypeSignature)resolvedSignature).getQualifiedName())) return null;
    return ContainerUtil.getFirstItem(((RbsQualifiedNameTypeSignature)resolvedSignature).getTypeArgumentSignatures());
  }

  @Nullable
  public static RbsTypeSignature extractHashTypeVariableTypeSignature(@NotNull Project project,
                                                                      @NotNull SearchScope searchScope,
                                                                      @NotNull RbsTypeSignature signature) {
    // Resolves the signature first, then requires a Hash type and returns its value type argument
    // at index 1; Hash[Symbol, Integer] yields Integer.
    final RbsTypeSignature resolvedSignature = signature.apply(new RbsTypeSignatureResolver(project, searchScope));
    if (!(resolvedSignature instanceof RbsQualifiedNameTypeSignature)) return null;
    if (!RbsFqns.HASH_FQN.isEquivalentTo(((RbsQualifiedNameTypeSignature)resolvedSignature).getQualifiedName())) return null;
    // Fewer than two type arguments gives null instead of an index error.
    return ContainerUtil.getOrElse(((RbsQualifiedNameTypeSignature)resolvedSignature).getTypeArgumentSignatures(), 1, null);
  }
}
