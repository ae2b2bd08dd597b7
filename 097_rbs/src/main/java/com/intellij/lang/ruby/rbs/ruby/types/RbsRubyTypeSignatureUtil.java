/*
 * Maps Ruby PSI elements and Ruby symbols (block calls, calls, yields, method definitions,
 * parameters, constants, globals and variables) to the RBS symbols that declare them and to their
 * RBS type signatures. Most lookups follow the same path. They find the RBS container symbol for a
 * receiver type or an enclosing element, then pick a child symbol by exact name. They take the
 * type variable binding for the container that declares that child, apply the binding and then an
 * RbsTypeSignatureResolver to each signature, and keep the overloads that match the Ruby site.
 * Results are returned as a BiOptional that pairs a context object (CallContext, MethodContext,
 * VariableContext or the RBS symbol) with the signature. Several entry points first check
 * RbsMethodNamePropertiesIndex by method name and return early when no declaration of that name
 * has the needed property.
 */
package com.intellij.lang.ruby.rbs.ruby.types;

import com.intellij.lang.ruby.rbs.model.api.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.api.RbsContainerVariableSymbol;
import com.intellij.lang.ruby.rbs.model.api.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.hierarchy.RbsContainerSymbolUtil;
import com.intellij.lang.ruby.rbs.model.impl.RbsConstantSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsGlobalVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInstanceVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignatureBinding;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignatureResolver;
import com.intellij.lang.ruby.rbs.psi.index.RbsMethodNamePropertiesIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsMethodNamePropertiesIndex.Property;
import com.intellij.model.Symbol;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ruby.rbs.common.psi.data.RbsMethodTypeSignature;
import com.intellij.ruby.rbs.common.psi.data.RbsProcTypeSignature;
import com.intellij.ruby.rbs.common.psi.data.RbsQualifiedNameTypeSignature;
import com.intellij.ruby.rbs.common.psi.data.RbsSingletonTypeSignature;
import com.intellij.ruby.rbs.common.psi.data.RbsTypeSignature;
import com.intellij.ruby.rbs.common.psi.data.RbsUnionTypeSignature;
import com.intellij.ruby.rbs.common.util.Fqn;
import com.intellij.util.ObjectUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.psi.ExtensionsKt;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.RMethodSymbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyPsiUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.RAliasStatement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.RYieldStatement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.ArgumentInfo;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RArgument;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RArgumentList;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;
import org.jetbrains.plugins.ruby.ruby.lang.psi.expressions.RBinaryExpression;
import org.jetbrains.plugins.ruby.ruby.lang.psi.iterators.RBlockCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RConstant;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RGlobalVariable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.fields.RField;
import org.jetbrains.plugins.ruby.ruby.model.impl.RubyConstantSymbol;
import org.jetbrains.plugins.ruby.ruby.model.impl.RubyGlobalVariableSymbol;
import org.jetbrains.plugins.ruby.ruby.settings.RubyLanguageSettings;
import org.jetbrains.plugins.ruby.util.BiOptional;
import org.jetbrains.plugins.ruby.util.StreamUtil;

import static com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeUtil.findContainerSymbolForRubyElement;
import static com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeUtil.findContainerSymbolForRubyType;
import static com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeUtil.findMatchingParameterTypeSignature;
import static com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeUtil.matchingSignatures;

/**
 * Utility class for resolving Ruby symbols in context of .rbs data and
 * obtaining their RBS type signatures.
 */
public final class RbsRubyTypeSignatureUtil {

  /**
   * Used only by the global variable alias lookup, to report an alias that is not a global
   * variable alias or whose new name is not a global variable.
   */
  private static final Logger LOG = Logger.getInstance(RbsRubyTypeSignatureUtil.class);

  /**
   * Private constructor, since the class only holds static lookups and the three context types.
   */
  private RbsRubyTypeSignatureUtil() {
  }

  /**
   * Resolves the RBS overload that a Ruby block call matches and returns it together with its
   * block signature. The name index, receiver type, container and method child must all be found,
   * otherwise the result is empty.
   */
  @NotNull
  public static BiOptional<CallContext, RbsProcTypeSignature> findBlockCallTypeSignature(@NotNull Project project,
                                                                                         @NotNull SearchScope searchScope,
                                                                                         @NotNull RBlockCall blockCall) {
    var name = RubyPsiUtil.getCallCommand(blockCall);
    if (name == null) {
      return BiOptional.empty();
    }

    // The name index is checked before the receiver type is computed. A call whose name has no RBS
    // declaration with a block signature therefore returns empty without any type inference.
    var properties = RbsMethodNamePropertiesIndex.getMethodProperties(project, searchScope, name);
    if (!properties.contains(Property.HAS_BLOCK_TYPE_SIGNATURE)) {
      return BiOptional.empty();
    }

    // The receiver's type decides which RBS class or module is searched, so for x.each the
    // container comes from the type of x.
    var contextType = RTypeUtil.getTypeForReceiver(blockCall);
    var containerSymbol = findContainerSymbolForRubyType(project, searchScope, contextType);
    if (containerSymbol == null) {
      return BiOptional.empty();
    }

    // Only the first method child with exactly this name is used. Later same-named children from
    // allChildren are never considered.
    var methodSymbol = containerSymbol.allChildren(project, searchScope)
                                      .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
                                      .filter(it -> it.getName().equals(name))
                                      .findFirst().orElse(null);
    if (methodSymbol == null) {
      return BiOptional.empty();
    }

    // The binding map is keyed by container and is read for the container that declares the
    // method, which may differ from the receiver's container. UNTYPED stands in when that
    // container has no entry.
    var binding = containerSymbol.getTypeVariableBinding(project, searchScope)
                                 .getOrDefault(methodSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    // Each overload is first specialized with the binding and then passed through its own
    // RbsTypeSignatureResolver. The matchingSignatures collector then keeps the overloads that fit
    // this block call, and only the first of those is taken.
    var matchingTypeSignature = methodSymbol.getMethodTypeSignatures(project, searchScope).stream()
                                            .map(it -> it
                                              .apply(binding)
                                              .apply(new RbsTypeSignatureResolver(project, searchScope)))
                                            .collect(matchingSignatures(blockCall))
                                            .findFirst().orElse(null);

    // No overload fits the call, so neither a context nor a block signature is reported.
    if (matchingTypeSignature == null) {
      return BiOptional.empty();
    }

    // The CallContext keeps the whole matched overload so callers can read more of it, while the
    // second value is only its block part.
    return BiOptional.of(
      new CallContext(containerSymbol, methodSymbol, matchingTypeSignature), matchingTypeSignature.getBlockTypeSignature());
  }

  /**
   * Finds the type of one block parameter by finding the block call's overload and locating the
   * parameter within that overload's block signature with findMatchingParameterTypeSignature.
   */
  @NotNull
  public static BiOptional<CallContext, RbsTypeSignature> findBlockParameterTypeSignature(@NotNull Project project,
                                                                                          @NotNull SearchScope searchScope,
                                                                                          @NotNull RBlockCall blockCall,
                                                                                          @NotNull RArgument argument) {
    // A null command becomes an empty name so that the index lookup can still be called.
    // findBlockCallTypeSignature returns empty for a null command in any case.
    var name = ObjectUtils.coalesce(RubyPsiUtil.getCallCommand(blockCall), "");
    var properties = RbsMethodNamePropertiesIndex.getMethodProperties(project, searchScope, name);
    // This checks HAS_BLOCK_TYPE_SIGNATURE_WITH_PARAMETERS, and findBlockCallTypeSignature then
    // checks HAS_BLOCK_TYPE_SIGNATURE for the same name, so both properties must hold.
    if (!properties.contains(Property.HAS_BLOCK_TYPE_SIGNATURE_WITH_PARAMETERS)) {
      return BiOptional.empty();
    }

    return findBlockCallTypeSignature(project, searchScope, blockCall)
      .flatMap((it, blockTypeSignature) -> {
        // A block written without a parameter list gives an empty list rather than null, so the
        // matcher always receives a list.
        var arguments = Optional.ofNullable(blockCall.getBlock().getBlockArguments())
                                .map(RArgumentList::getArgumentInfos)
                                .orElse(Collections.emptyList());
        var parameter = argument.getArgumentInfo();
        var parameterTypeSignature = findMatchingParameterTypeSignature(blockTypeSignature, arguments, parameter);
        // The matcher's result is passed on as it is, even when it is null, while the call context
        // is kept.
        return BiOptional.of(it, parameterTypeSignature);
      });
  }

  /**
   * Returns the return type of the block passed to a call, read from the block signature of the
   * overload that findBlockCallTypeSignature chose. It is empty whenever that lookup is empty.
   */
  @NotNull
  public static BiOptional<CallContext, RbsTypeSignature> findBlockReturnTypeSignature(@NotNull Project project,
                                                                                       @NotNull SearchScope searchScope,
                                                                                       @NotNull RBlockCall blockCall) {
    return findBlockCallTypeSignature(project, searchScope, blockCall)
      .flatMap((it, blockTypeSignature) -> BiOptional.of(it, blockTypeSignature.getReturnTypeSignature()));
  }

  /**
   * Finds an argument type for a binary operator expression. The left operand's type gives the
   * receiver container and the operator text gives the method name, so for a + b the method "+" is
   * looked up on the container found for the type of a. Unlike the call-based variants, no name
   * index is consulted.
   */
  @NotNull
  public static BiOptional<MethodContext, RbsTypeSignature> findCallArgumentTypeSignature(@NotNull Project project,
                                                                                          @NotNull SearchScope searchScope,
                                                                                          @NotNull RBinaryExpression binExpr,
                                                                                          @NotNull RPsiElement argument) {
    var contextType = RTypeUtil.getType(binExpr.getLeftOperand());
    var containerSymbol = findContainerSymbolForRubyType(project, searchScope, contextType);
    if (containerSymbol == null) {
      return BiOptional.empty();
    }

    var name = binExpr.getOperation().getText();
    // Same-named method children pass through RbsContainerSymbolUtil.inlineInitialize for this
    // container before the first is taken, as in getMethodContext for calls.
    var methodSymbol = containerSymbol.allChildren(project, searchScope)
                                      .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
                                      .filter(it -> it.getName().equals(name))
                                      .mapMulti(RbsContainerSymbolUtil.inlineInitialize(project, searchScope, containerSymbol))
                                      .findFirst().orElse(null);
    if (methodSymbol == null) {
      return BiOptional.empty();
    }

    var binding = containerSymbol.getTypeVariableBinding(project, searchScope)
                                 .getOrDefault(methodSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    // The context is built before any overload is matched, so it is returned even when no
    // parameter type is found.
    var methodContext = new MethodContext(containerSymbol, methodSymbol);
    // Every overload that matches the expression with this argument adds the type of the parameter
    // matched for the argument, and the types are joined with RbsUnionTypeSignature.of. Overloads
    // taking Integer and Float give their union, one overload gives its type alone, and none gives
    // null. The argument alone serves as the argument list.
    var typeSignature = methodSymbol.getMethodTypeSignatures(project, searchScope).stream()
                                    .map(it -> it
                                      .apply(binding)
                                      .apply(new RbsTypeSignatureResolver(project, searchScope)))
                                    .collect(matchingSignatures(binExpr, argument))
                                    .flatMap(it -> Stream.ofNullable(findMatchingParameterTypeSignature(it, List.of(argument), argument)))
                                    .reduce(RbsUnionTypeSignature::of).orElse(null);
    return BiOptional.of(methodContext, typeSignature);
  }

  /**
   * Finds an argument type for an ordinary call or a super call. The name follows super and must
   * carry HAS_TYPE_SIGNATURE_WITH_PARAMETERS, and getMethodContext then also requires
   * HAS_TYPE_SIGNATURE for the same name.
   */
  @NotNull
  public static BiOptional<MethodContext, RbsTypeSignature> findCallArgumentTypeSignature(@NotNull Project project,
                                                                                          @NotNull SearchScope searchScope,
                                                                                          @NotNull RPossibleCall possibleCall,
                                                                                          @NotNull PsiElement argument) {
    var name = RubyPsiUtil.getCallCommandFollowingSuper(possibleCall);
    if (name == null) {
      return BiOptional.empty();
    }

    var properties = RbsMethodNamePropertiesIndex.getMethodProperties(project, searchScope, name);
    if (!properties.contains(Property.HAS_TYPE_SIGNATURE_WITH_PARAMETERS)) {
      return BiOptional.empty();
    }

    // The collector factory receives the argument too, so only overloads that accept the call with
    // this argument are kept.
    return findMatchingCallTypeSignatures(project, searchScope, possibleCall, it -> matchingSignatures(it, argument))
      .flatMap((it, matchingTypeSignatures) -> {
        // The argument is matched against the call's arguments, including index arguments, in each
        // kept overload, and the results are unioned. Overloads without a matching parameter are
        // skipped, and signature is null when none remain.
        var signature = matchingTypeSignatures
          .flatMap(arg -> Stream.ofNullable(
            findMatchingParameterTypeSignature(arg, RubyPsiUtil.getCallArgumentsIncludingIndexes(possibleCall), argument)))
          .reduce(RbsUnionTypeSignature::of).orElse(null);
        return BiOptional.of(it, signature);
      });
  }

  /**
   * Returns the signature of the overload that a call matches. When several match, only the first
   * produced by the collector is used.
   */
  @NotNull
  public static BiOptional<MethodContext, RbsProcTypeSignature> findCallTypeSignature(@NotNull Project project,
                                                                                      @NotNull SearchScope searchScope,
                                                                                      @NotNull RPossibleCall possibleCall) {
    return findMatchingCallTypeSignatures(project, searchScope, possibleCall, RbsRubyTypeUtil::matchingSignatures)
      .flatMap((it, typeSignatures) -> {
        // typeSignature is null when no overload matched, yet the method context is still passed
        // on with it.
        var typeSignature = typeSignatures.findFirst().orElse(null);
        return BiOptional.of(it, typeSignature);
      });
  }

  /**
   * Turns the Ruby constant symbol's qualified name into an Fqn and defers to the Fqn lookup.
   */
  @NotNull
  public static BiOptional<RbsSymbol, RbsTypeSignature> findConstantTypeSignature(@NotNull Project project,
                                                                                  @NotNull SearchScope searchScope,
                                                                                  @NotNull RubyConstantSymbol rubyConstant) {
    var fqn = Fqn.of(rubyConstant.getFqn());
    return findConstantTypeSignature(project, searchScope, fqn);
  }

  /**
   * The Fqn for a constant reference depends on the model setting. With model V2 it comes from the
   * constant's symbol, and an unresolved symbol gives empty; otherwise it is built from the nested
   * full path.
   */
  @NotNull
  public static BiOptional<RbsSymbol, RbsTypeSignature> findConstantTypeSignature(@NotNull Project project,
                                                                                  @NotNull SearchScope searchScope,
                                                                                  @NotNull RConstant rubyConstant) {
    final Fqn fqn;
    if (RubyLanguageSettings.getInstance().isModelV2Enabled()) {
      RubyConstantSymbol symbol = ExtensionsKt.getSymbol(rubyConstant, RubyConstantSymbol.class);
      if (symbol == null) {
        return BiOptional.empty();
      }
      fqn = Fqn.of(symbol.getFqn());
    }
    else {
      // A leading "Object::" is stripped, so "Object::Foo::BAR" becomes "Foo::BAR", while a path
      // without that prefix is left unchanged.
      fqn = Fqn.of(StringUtil.trimStart(rubyConstant.getFQNWithNesting().getFullPath(), "Object::"));
    }
    return findConstantTypeSignature(project, searchScope, fqn);
  }

  /**
   * An RBS constant declaration takes precedence. Otherwise the name is looked up as a class or
   * module, following aliases, and its type is its singleton type: for a class Foo this gives
   * singleton(Foo). The result is empty when neither is found.
   */
  @NotNull
  public static BiOptional<RbsSymbol, RbsTypeSignature> findConstantTypeSignature(@NotNull Project project,
                                                                                  @NotNull SearchScope searchScope,
                                                                                  @NotNull Fqn fqn) {
    var constantSymbol = RbsConstantSymbol.find(project, searchScope, fqn).orElse(null);
    if (constantSymbol != null) {
      // Constants are read without any container binding, so only the resolver is applied.
      var typeSignature = constantSymbol.getTypeSignature(project, searchScope)
                                        .apply(new RbsTypeSignatureResolver(project, searchScope));
      return BiOptional.of(constantSymbol, typeSignature);
    }

    // Container symbols found for the name go through followAliases, and only RbsContainerSymbol
    // results are kept. findAny prefers none of them when several remain.
    var containerSymbol = RbsContainerSymbol.find(project, searchScope, fqn)
                                            .mapMulti(RbsContainerSymbolUtil.followAliases(project, searchScope))
                                            .mapMulti(StreamUtil.select(RbsContainerSymbol.class))
                                            .findAny().orElse(null);
    if (containerSymbol != null) {
      // The singleton type uses the Fqn of the container that was finally reached, which after
      // alias following can differ from the name looked up.
      var typeSignature = new RbsSingletonTypeSignature(new RbsQualifiedNameTypeSignature(containerSymbol.getFqn()));
      return BiOptional.of(containerSymbol, typeSignature);
    }

    return BiOptional.empty();
  }

  /**
   * Globals are matched by name only, and their signature gets the resolver but no binding.
   */
  @NotNull
  public static BiOptional<RbsGlobalVariableSymbol, RbsTypeSignature> findGlobalVariableTypeSignature(@NotNull Project project,
                                                                                                      @NotNull SearchScope searchScope,
                                                                                                      @NotNull RubyGlobalVariableSymbol rubyGlobalVariable) {
    var globalVariableSymbol = RbsGlobalVariableSymbol.find(project, searchScope, rubyGlobalVariable.getName()).orElse(null);
    if (globalVariableSymbol == null) {
      return BiOptional.empty();
    }

    var typeSignature = globalVariableSymbol.getTypeSignature(project, searchScope)
                                            .apply(new RbsTypeSignatureResolver(project, searchScope));
    return BiOptional.of(globalVariableSymbol, typeSignature);
  }

  /**
   * Same lookup as the symbol-based overload, but the name is read from the PSI element and a null
   * name is turned into a non-null string first.
   */
  @NotNull
  public static BiOptional<RbsGlobalVariableSymbol, RbsTypeSignature> findGlobalVariableTypeSignature(@NotNull Project project,
                                                                                                      @NotNull SearchScope searchScope,
                                                                                                      @NotNull RGlobalVariable rubyGlobalVariable) {
    var globalVariableName = StringUtil.notNullize(rubyGlobalVariable.getName());
    var globalVariableSymbol = RbsGlobalVariableSymbol.find(project, searchScope, globalVariableName).orElse(null);
    if (globalVariableSymbol == null) {
      return BiOptional.empty();
    }

    var typeSignature = globalVariableSymbol.getTypeSignature(project, searchScope)
                                            .apply(new RbsTypeSignatureResolver(project, searchScope));
    return BiOptional.of(globalVariableSymbol, typeSignature);
  }

  /**
   * For an alias of a global variable, the type is the one declared for the alias's new name.
   */
  @NotNull
  public static BiOptional<RbsGlobalVariableSymbol, RbsTypeSignature> findGlobalVariableTypeSignature(@NotNull Project project,
                                                                                                      @NotNull SearchScope searchScope,
                                                                                                      @NotNull RAliasStatement alias) {
    // assertTrue only logs when this is a method alias. Execution continues, and the instanceof
    // check below decides the result.
    LOG.assertTrue(alias.isGlobalVariableAlias(), "Trying to find a global variable type signature on an aliased method!");
    var globalVariable = alias.getPsiNewName();
    if (globalVariable instanceof RGlobalVariable) {
      return findGlobalVariableTypeSignature(project, searchScope, (RGlobalVariable)globalVariable);
    }
    else {
      // A new name that is not an RGlobalVariable is logged and gives empty rather than an
      // exception.
      LOG.warn("Alias statement does not contain a global variable!");
      return BiOptional.empty();
    }
  }

  /**
   * Convenience overload that unwraps the argument info of a PSI parameter.
   */
  @NotNull
  public static BiOptional<MethodContext, RbsTypeSignature> findMethodParameterTypeSignature(@NotNull Project project,
                                                                                             @NotNull SearchScope searchScope,
                                                                                             @NotNull RMethod method,
                                                                                             @NotNull RArgument parameter) {
    return findMethodParameterTypeSignature(project, searchScope, method, parameter.getArgumentInfo());
  }

  /**
   * Finds the method by the definition's name in its enclosing container. The parameter's type is
   * the union, across every overload, of the type matched for it.
   */
  @NotNull
  public static BiOptional<MethodContext, RbsTypeSignature> findMethodParameterTypeSignature(@NotNull Project project,
                                                                                             @NotNull SearchScope searchScope,
                                                                                             @NotNull RMethod method,
                                                                                             @NotNull ArgumentInfo parameter) {
    var methodContext = getMethodContext(project, searchScope, method, method.getName());
    if (methodContext == null) {
      return BiOptional.empty();
    }

    // The definition's full parameter list goes to the matcher together with the parameter, since
    // the matcher takes both.
    var parameters = method.getArgumentInfos();
    var parameterTypeSignature = getParameterTypeSignature(project, searchScope, methodContext, parameters, parameter);
    return BiOptional.of(methodContext, parameterTypeSignature);
  }

  /**
   * Same as the RMethod variant but starts from a Ruby method symbol, whose PSI element must be an
   * RPsiElement for a context to be found.
   */
  @NotNull
  public static BiOptional<MethodContext, RbsTypeSignature> findMethodParameterTypeSignature(@NotNull Project project,
                                                                                             @NotNull SearchScope searchScope,
                                                                                             @NotNull RMethodSymbol rubyMethod,
                                                                                             @NotNull ArgumentInfo parameter) {
    var methodContext = getMethodContext(project, searchScope, rubyMethod);
    if (methodContext == null) {
      return BiOptional.empty();
    }

    // A symbol without argument infos is treated as having no parameters instead of passing null
    // on.
    var parameters = ObjectUtils.coalesce(rubyMethod.getArgumentInfos(), Collections.<ArgumentInfo>emptyList());
    var parameterTypeSignature = getParameterTypeSignature(project, searchScope, methodContext, parameters, parameter);
    return BiOptional.of(methodContext, parameterTypeSignature);
  }

  /**
   * Only symbols backed by an RMethod definition are handled; any other PSI element gives empty.
   */
  @NotNull
  public static BiOptional<MethodContext, RbsTypeSignature> findMethodReturnTypeSignature(@NotNull Project project,
                                                                                          @NotNull SearchScope searchScope,
                                                                                          @NotNull RMethodSymbol rubyMethod) {
    if (rubyMethod.getPsiElement() instanceof RMethod) {
      return findMethodReturnTypeSignature(project, searchScope, (RMethod)rubyMethod.getPsiElement());
    }
    else {
      return BiOptional.empty();
    }
  }

  /**
   * Returns the return type of a method definition, looked up by the definition's own name, so a
   * null name gives empty.
   */
  @NotNull
  public static BiOptional<MethodContext, RbsTypeSignature> findMethodReturnTypeSignature(@NotNull Project project,
                                                                                          @NotNull SearchScope searchScope,
                                                                                          @NotNull RMethod ruby) {
    return internalFindMethodReturnTypeSignature(project, searchScope, ruby, ruby.getName());
  }

  /**
   * Finds an instance variable declared in the RBS container that encloses the call, matched by
   * getName against the given name. The declaring container's binding is applied before
   * resolution, as for methods.
   */
  @NotNull
  public static BiOptional<VariableContext, RbsTypeSignature> findVariableTypeSignature(@NotNull Project project,
                                                                                        @NotNull SearchScope searchScope,
                                                                                        @NotNull RCall rubyCall,
                                                                                        @NotNull String name) {
    var containerSymbol = findContainerSymbolForRubyElement(project, searchScope, rubyCall);
    if (containerSymbol == null) {
      return BiOptional.empty();
    }

    // Only RbsInstanceVariableSymbol children are considered here, while the RField variant
    // accepts any container variable.
    var variableSymbol = containerSymbol.allChildren(project, searchScope)
                                        .mapMulti(StreamUtil.select(RbsInstanceVariableSymbol.class))
                                        .filter(it -> it.getName().equals(name))
                                        .findFirst().orElse(null);
    if (variableSymbol == null) {
      return BiOptional.empty();
    }

    var binding = containerSymbol.getTypeVariableBinding(project, searchScope)
                                 .getOrDefault(variableSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    var variableContext = new VariableContext(containerSymbol, variableSymbol);
    var variableTypeSignature = variableSymbol.getTypeSignature(project, searchScope)
                                              .apply(binding)
                                              .apply(new RbsTypeSignatureResolver(project, searchScope));
    return BiOptional.of(variableContext, variableTypeSignature);
  }

  /**
   * Finds a variable declared in the RBS container that encloses a Ruby field, returning its
   * context and its bound and resolved type.
   */
  @NotNull
  public static BiOptional<VariableContext, RbsTypeSignature> findVariableTypeSignature(@NotNull Project project,
                                                                                        @NotNull SearchScope searchScope,
                                                                                        @NotNull RField rubyField) {
    var containerSymbol = findContainerSymbolForRubyElement(project, searchScope, rubyField);
    if (containerSymbol == null) {
      return BiOptional.empty();
    }

    // RBS variables are compared by full name, so the Ruby prefix is joined to the name first: a
    // prefix "@@" and the name "count" give "@@count".
    var name = rubyField.getPrefix() + rubyField.getName();
    var variableSymbol = containerSymbol.allChildren(project, searchScope)
                                        .mapMulti(StreamUtil.select(RbsContainerVariableSymbol.class))
                                        .filter(it -> it.getFullName().equals(name))
                                        .findFirst().orElse(null);
    if (variableSymbol == null) {
      return BiOptional.empty();
    }

    // The same binding rule as for methods applies: the entry for the container that declares the
    // variable, or UNTYPED.
    var binding = containerSymbol.getTypeVariableBinding(project, searchScope)
                                 .getOrDefault(variableSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    var variableContext = new VariableContext(containerSymbol, variableSymbol);
    var variableTypeSignature = variableSymbol.getTypeSignature(project, searchScope)
                                              .apply(binding)
                                              .apply(new RbsTypeSignatureResolver(project, searchScope));
    return BiOptional.of(variableContext, variableTypeSignature);
  }

  /**
   * Finds the block signature a yield inside a method must fit. Each overload of the enclosing
   * method is reduced to its block signature, and overloads without a block are dropped. The rest
   * are specialized and resolved, and the first that matches the yield is kept.
   */
  @NotNull
  public static BiOptional<MethodContext, RbsProcTypeSignature> findYieldTypeSignature(@NotNull Project project,
                                                                                       @NotNull SearchScope searchScope,
                                                                                       @NotNull RYieldStatement yield) {
    var methodContext = getMethodContext(project, searchScope, yield);
    if (methodContext == null) {
      return BiOptional.empty();
    }

    var containerSymbol = methodContext.getContainerSymbol();
    var methodSymbol = methodContext.getSymbol();
    var binding = containerSymbol.getTypeVariableBinding(project, searchScope)
                                 .getOrDefault(methodSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    var matchingTypeSignature = methodSymbol.getMethodTypeSignatures(project, searchScope).stream()
                                            .flatMap(it -> Stream.ofNullable(it.getBlockTypeSignature()))
                                            .map(it -> it
                                              .apply(binding)
                                              .apply(new RbsTypeSignatureResolver(project, searchScope)))
                                            .collect(matchingSignatures(yield))
                                            .findFirst().orElse(null);

    // matchingTypeSignature may be null here, and the method context is returned with it
    // regardless.
    return BiOptional.of(methodContext, matchingTypeSignature);
  }

  /**
   * Finds the type of one yield argument. It is taken from each block signature that matches the
   * yield with this argument and unioned across them, with overloads that have no block skipped
   * before matching.
   */
  @NotNull
  public static BiOptional<MethodContext, RbsTypeSignature> findYieldArgumentTypeSignature(@NotNull Project project,
                                                                                           @NotNull SearchScope searchScope,
                                                                                           @NotNull RYieldStatement yield,
                                                                                           @NotNull PsiElement argument) {
    var methodContext = getMethodContext(project, searchScope, yield);
    if (methodContext == null) {
      return BiOptional.empty();
    }

    var containerSymbol = methodContext.getContainerSymbol();
    var methodSymbol = methodContext.getSymbol();
    var binding = containerSymbol.getTypeVariableBinding(project, searchScope)
                                 .getOrDefault(methodSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    var matchingTypeSignature = methodSymbol.getMethodTypeSignatures(project, searchScope).stream()
                                            .flatMap(it -> Stream.ofNullable(it.getBlockTypeSignature()))
                                            .map(it -> it
                                              .apply(binding)
                                              .apply(new RbsTypeSignatureResolver(project, searchScope)))
                                            .collect(matchingSignatures(yield, argument))
                                            .flatMap(it -> Stream.ofNullable(findMatchingParameterTypeSignature(
                                              it, yield.getArguments(), argument)))
                                            .reduce(RbsUnionTypeSignature::of).orElse(null);

    return BiOptional.of(methodContext, matchingTypeSignature);
  }

  /**
   * Finds the method context for an alias, looked up by the alias's new name in the container that
   * encloses the alias statement.
   */
  @Nullable
  public static MethodContext getMethodContext(@NotNull Project project,
                                               @NotNull SearchScope searchScope,
                                               @NotNull RAliasStatement alias) {
    return getMethodContext(project, searchScope, alias, alias.getNewName());
  }

  /**
   * Finds the method context for a call site. The container comes from the receiver's type, not
   * from the element enclosing the call, so x.foo looks up foo in the container found for the type
   * of x.
   */
  @Nullable
  public static MethodContext getMethodContext(@NotNull Project project,
                                               @NotNull SearchScope searchScope,
                                               @NotNull RPossibleCall possibleCall) {
    var name = RubyPsiUtil.getCallCommandFollowingSuper(possibleCall);
    if (name == null) {
      return null;
    }

    var properties = RbsMethodNamePropertiesIndex.getMethodProperties(project, searchScope, name);
    if (!properties.contains(Property.HAS_TYPE_SIGNATURE)) {
      return null;
    }

    var contextType = RTypeUtil.getTypeForReceiver(possibleCall);
    var containerSymbol = findContainerSymbolForRubyType(project, searchScope, contextType);
    if (containerSymbol == null) {
      return null;
    }

    // A super call draws its candidates from superChildren, and any other call from allChildren.
    final Stream<? extends Symbol> base;

    if (!RubyPsiUtil.isSuperCall(possibleCall)) {
      base = containerSymbol.allChildren(project, searchScope);
    }
    else {
      base = containerSymbol.superChildren(project, searchScope);
    }

    // Candidates are filtered by exact name and passed through inlineInitialize for this
    // container, and the first one left wins.
    var methodSymbol = base
      .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
      .filter(it -> it.getName().equals(name))
      .mapMulti(RbsContainerSymbolUtil.inlineInitialize(project, searchScope, containerSymbol))
      .findFirst().orElse(null);
    if (methodSymbol == null) {
      return null;
    }

    return new MethodContext(containerSymbol, methodSymbol);
  }

  /**
   * Finds the method context for a definition, by its name in the container that encloses it.
   */
  @Nullable
  public static MethodContext getMethodContext(@NotNull Project project,
                                               @NotNull SearchScope searchScope,
                                               @NotNull RMethod method) {
    return getMethodContext(project, searchScope, method, method.getName());
  }

  /**
   * Shared by the call-based lookups. It builds the method context, applies the binding and a
   * resolver to every overload, and collects them with a collector that the given factory builds
   * for this call. The returned Stream can be read once, and each caller reads it once.
   */
  @NotNull
  private static BiOptional<MethodContext, Stream<RbsProcTypeSignature>> findMatchingCallTypeSignatures(@NotNull Project project,
                                                                                                        @NotNull SearchScope searchScope,
                                                                                                        @NotNull RPossibleCall possibleCall,
                                                                                                        @NotNull Function<RPossibleCall, Collector<? super RbsMethodTypeSignature, ?, Stream<RbsProcTypeSignature>>> matchingSignatures) {
    var methodContext = getMethodContext(project, searchScope, possibleCall);
    if (methodContext == null) {
      return BiOptional.empty();
    }

    var containerSymbol = methodContext.getContainerSymbol();
    var methodSymbol = methodContext.getSymbol();
    var binding = containerSymbol.getTypeVariableBinding(project, searchScope)
                                 .getOrDefault(methodSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    return BiOptional.of(methodContext, methodSymbol.getMethodTypeSignatures(project, searchScope).stream()
                                                    .map(it -> it.apply(binding).apply(new RbsTypeSignatureResolver(project, searchScope)))
                                                    .collect(matchingSignatures.apply(possibleCall)));
  }

  /**
   * Unions the parameter type found in each overload of the context's method. Overloads where the
   * matcher finds nothing are skipped, and null means no overload had a matching parameter.
   */
  @Nullable
  private static RbsTypeSignature getParameterTypeSignature(@NotNull Project project,
                                                            @NotNull SearchScope searchScope,
                                                            @NotNull MethodContext methodContext,
                                                            @NotNull List<ArgumentInfo> parameters,
                                                            @NotNull ArgumentInfo parameter) {
    var binding = methodContext.getContainerSymbol().getTypeVariableBinding(project, searchScope)
                               .getOrDefault(methodContext.getSymbol().getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    return methodContext.getSymbol().getMethodTypeSignatures(project, searchScope).stream()
                        .map(it -> it
                          .apply(binding)
                          .apply(new RbsTypeSignatureResolver(project, searchScope)))
                        .flatMap(signature -> Stream.ofNullable(findMatchingParameterTypeSignature(signature, parameters, parameter)))
                        .reduce(RbsUnionTypeSignature::of).orElse(null);
  }

  /**
   * Builds the return type for a definition from all of its overloads, with no call matching. A
   * null method name or a missing container or method gives empty.
   */
  @NotNull
  private static BiOptional<MethodContext, RbsTypeSignature> internalFindMethodReturnTypeSignature(@NotNull Project project,
                                                                                                   @NotNull SearchScope searchScope,
                                                                                                   @NotNull RPsiElement ruby,
                                                                                                   @Nullable String methodName) {
    var methodContext = getMethodContext(project, searchScope, ruby, methodName);
    if (methodContext == null) {
      return BiOptional.empty();
    }

    var containerSymbol = methodContext.getContainerSymbol();
    var methodSymbol = methodContext.getSymbol();
    var binding = containerSymbol.getTypeVariableBinding(project, searchScope)
                                 .getOrDefault(methodSymbol.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);

    // The return types of all overloads are joined, so overloads returning String and Integer give
    // their union, a single overload gives its type unchanged, and no overloads give null.
    return BiOptional.of(methodContext, methodSymbol.getMethodTypeSignatures(project, searchScope).stream()
                                                    .map(it -> it.apply(binding).apply(new RbsTypeSignatureResolver(project, searchScope)))
                                                    .map(RbsProcTypeSignature::getReturnTypeSignature)
                                                    .reduce(RbsUnionTypeSignature::of).orElse(null));
  }

  /**
   * Bridges a Ruby method symbol to the name-based lookup. A PSI element that is not an
   * RPsiElement, including a null element, gives null.
   */
  @Nullable
  private static MethodContext getMethodContext(@NotNull Project project,
                                                @NotNull SearchScope searchScope,
                                                @NotNull RMethodSymbol methodSymbol) {
    if (!(methodSymbol.getPsiElement() instanceof RPsiElement)) {
      return null;
    }
    return getMethodContext(project, searchScope, (RPsiElement)methodSymbol.getPsiElement(), methodSymbol.getName());
  }

  /**
   * Core name-based lookup: the container enclosing the element is searched for the first method
   * child with exactly this name. Unlike the call lookup, there is no index check and no
   * inlineInitialize step.
   */
  @Nullable
  private static MethodContext getMethodContext(@NotNull Project project,
                                                @NotNull SearchScope searchScope,
                                                @NotNull PsiElement ruby,
                                                @Nullable String methodName) {
    if (methodName == null) {
      return null;
    }

    var containerSymbol = findContainerSymbolForRubyElement(project, searchScope, ruby);
    if (containerSymbol == null) {
      return null;
    }

    var methodSymbol = containerSymbol.allChildren(project, searchScope)
                                      .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
                                      .filter(it -> it.getName().equals(methodName))
                                      .findFirst().orElse(null);
    if (methodSymbol == null) {
      return null;
    }

    return new MethodContext(containerSymbol, methodSymbol);
  }

  @Nullable
  private static MethodContext getMethodContext(@NotNull Project project,
                                                @NotNull SearchScope searchScope,
                                                @NotNull RYieldStatement yield) {
    // The yield belongs to the nearest enclosing method definition, found through stubs or PSI, so
    // a yield outside any method gives null.
    var method = PsiTreeUtil.getStubOrPsiParentOfType(yield, RMethod.class);
    if (method == null) {
      return null;
    }

    var containerSymbol = findContainerSymbolForRubyElement(project, searchScope, method);
    if (containerSymbol == null) {
      return null;
    }

    // The method is matched by the enclosing definition's name, as the other definition-based
    // lookups do.
    var methodSymbol = containerSymbol.allChildren(project, searchScope)
                                      .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
                                      .filter(it -> it.getName().equals(method.getName()))
                                      .findFirst().orElse(null);
    if (methodSymbol == null) {
      return null;
    }

    return new MethodContext(containerSymbol, methodSymbol);
  }

  /**
   * Result of a block call lookup: the receiver's container, the method found in it and the
   * overload that matched the call. Its constructor is private, so only the enclosing class
   * creates instances.
   */
  public static final class CallContext {

    private final RbsContainerSymbol myContainerSymbol;
    private final RbsMethodSymbol mySymbol;
    private final RbsProcTypeSignature myMatchingTypeSignature;

    private CallContext(@NotNull RbsContainerSymbol containerSymbol, @NotNull RbsMethodSymbol symbol, @NotNull RbsProcTypeSignature matchingTypeSignature) {
      myContainerSymbol = containerSymbol;
      mySymbol = symbol;
      myMatchingTypeSignature = matchingTypeSignature;
    }

    @NotNull
    public RbsContainerSymbol getContainerSymbol() {
      return myContainerSymbol;
    }

    @NotNull
    public RbsProcTypeSignature getMatchingTypeSignature() {
      return myMatchingTypeSignature;
    }

    @NotNull
    public RbsMethodSymbol getSymbol() {
      return mySymbol;
    }
  }

  /**
   * Pairs the container that was searched with the method symbol found in it. The method's
   * declaring container, used as the binding key, is read from the symbol itself and can differ
   * from this container.
   */
  public static final class MethodContext {

    private final RbsContainerSymbol myContainerSymbol;
    private final RbsMethodSymbol mySymbol;

    private MethodContext(@NotNull RbsContainerSymbol containerSymbol, @NotNull RbsMethodSymbol symbol) {
      myContainerSymbol = containerSymbol;
      mySymbol = symbol;
    }

    @NotNull
    public RbsContainerSymbol getContainerSymbol() {
      return myContainerSymbol;
    }

    @NotNull
    public RbsMethodSymbol getSymbol() {
      return mySymbol;
    }
  }

  /**
   * Pairs the container that was searched with the variable found there, which is an instance
   * variable for a call lookup and any container variable for a field lookup.
   */
  public static final class VariableContext {

    private final RbsContainerSymbol myContainerSymbol;
    private final RbsContainerVariableSymbol mySymbol;

    private VariableContext(@NotNull RbsContainerSymbol containerSymbol, @NotNull RbsContainerVariableSymbol symbol) {
      myContainerSymbol = containerSymbol;
      mySymbol = symbol;
    }

    @NotNull
    public RbsContainerSymbol getContainerSymbol() {
      return myContainerSymbol;
    }

    @NotNull
    public RbsContainerVariableSymbol getSymbol() {
      return mySymbol;
    }
  }
}
