/*
 * Shows parameter hints for a Ruby method call by looking up the call's RBS method type
 * signatures. When a hint opens, the call around the caret is located, and the type of its
 * receiver is split into its member types. Each member type is matched to an RBS container, and
 * every overload of the called method becomes one MyMethodData item. On each caret move, the
 * argument index is recomputed and each overload works out which parameter the next argument would
 * fill. That result decides which overloads stay enabled, which one is highlighted and which range
 * of the rendered signature text is marked.
 */
package com.intellij.lang.ruby.rbs.ruby.lang.parameterInfo;

import com.intellij.codeInsight.CodeInsightBundle;
import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoHandler;
import com.intellij.lang.parameterInfo.ParameterInfoUIContext;
import com.intellij.lang.parameterInfo.ParameterInfoUtils;
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.hierarchy.RbsContainerSymbolUtil;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsSingletonSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsSearchScope;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.data.RbsMethodTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsProcTypeSignature.Parameter;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignatureBinding;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignatureResolver;
import com.intellij.lang.ruby.rbs.ruby.model.impl.RbsRubyContainerSymbol;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeSignaturePresenter;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeUtil;
import com.intellij.lang.ruby.rbs.ruby.types.RbsRubyTypeVariableExtractor;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.jetbrains.plugins.ruby.ruby.codeInsight.ArgMapping;
import org.jetbrains.plugins.ruby.ruby.codeInsight.resolve.ResolveUtil;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeUtil;
import org.jetbrains.plugins.ruby.ruby.lang.lexer.RubyTokenTypes;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPossibleCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RubyPsiUtil;
import org.jetbrains.plugins.ruby.ruby.lang.psi.assoc.RAssoc;
import org.jetbrains.plugins.ruby.ruby.lang.psi.expressions.RListOfExpressions;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.REmptyListOfExpressionsImpl;
import org.jetbrains.plugins.ruby.ruby.lang.psi.impl.methodCall.RCallNavigator;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;
import org.jetbrains.plugins.ruby.ruby.lang.psi.references.RReference;
import org.jetbrains.plugins.ruby.ruby.lang.psi.variables.RIdentifier;
import org.jetbrains.plugins.ruby.util.StreamUtil;

/**
 * The parameter owner is the Ruby call under the caret, and each shown item is one bound and
 * resolved RBS overload of the called method.
 */
public final class RbsRubyParameterInfoHandler implements ParameterInfoHandler<@NotNull RPossibleCall, RbsRubyParameterInfoHandler.MyMethodData> {
  @Override
  public @Nullable RPossibleCall findElementForParameterInfo(@NotNull CreateParameterInfoContext context) {
    // The context's file may be null, in which case no owner is searched and no hint appears.
    final RPossibleCall parameterOwner = ObjectUtils.doIfNotNull(context.getFile(), file -> findParameterOwner(file, context.getOffset()));
    if (parameterOwner == null) return null;

    // Signatures are searched only where the call's resolve scope overlaps the RBS collection
    // scope of the call.
    final SearchScope searchScope = parameterOwner.getResolveScope().intersectWith(RbsSearchScope.collectionScope(parameterOwner));
    final List<MyMethodData> data = createMethodData(context.getProject(), searchScope, parameterOwner);
    // Items are set even when the list is empty, but a null return then keeps the hint from
    // showing.
    context.setItemsToShow(data.toArray(new MyMethodData[0]));

    return !data.isEmpty() ? parameterOwner : null;
  }

  @Override
  public @Nullable RPossibleCall findElementForUpdatingParameterInfo(@NotNull UpdateParameterInfoContext context) {
    final RPossibleCall parameterOwner = ObjectUtils.doIfNotNull(context.getFile(), file -> findParameterOwner(file, context.getOffset()));
    if (parameterOwner == null) return null;

    final RPossibleCall oldParameterOwner = (RPossibleCall)context.getParameterOwner();
    // While the caret sits inside a nested non-call element within the old call's arguments, the
    // hint stays on the old call rather than jumping to the inner element; strict ancestry
    // excludes the argument list itself.
    if (oldParameterOwner instanceof RCall && !(parameterOwner instanceof RCall) &&
        PsiTreeUtil.isAncestor(((RCall)oldParameterOwner).getCallArguments(), parameterOwner, true)) {
      return oldParameterOwner;
    }

    // Edits can invalidate the old call's PSI, so a replacement is picked by matching the command
    // name stored in the first shown item; items exist here because an owner is only returned when
    // items were set.
    if (!oldParameterOwner.isValid()) {
      final RCall newCall = RCallNavigator.getByFirstRArgument(parameterOwner);
      final String command = ((MyMethodData)context.getObjectsToView()[0]).getCommand();
      if (RubyPsiUtil.isCallWithCommand(newCall, command)) {
        context.setParameterOwner(newCall);
        return newCall;
      } else if (RubyPsiUtil.isCallWithCommand(parameterOwner, command)) {
        // No early return: the method falls through and returns this same owner.
        context.setParameterOwner(parameterOwner);
      }
    }
    return parameterOwner;
  }

  @Override
  public boolean isWhitespaceSensitive() {
    // Whitespace counts because, for calls without parentheses, the argument index depends on
    // whether the caret is past the space after the command.
    return true;
  }

  @Override
  public void showParameterInfo(@NotNull RPossibleCall parameterOwner, @NotNull CreateParameterInfoContext context) {
    context.showHint(parameterOwner, context.getOffset(), this);
  }

  @Override
  public void updateParameterInfo(@NotNull RPossibleCall parameterOwner, @NotNull UpdateParameterInfoContext context) {
    final int currentParameterIndex = getCurrentParameterIndex(parameterOwner, context);
    context.setCurrentParameter(currentParameterIndex);
    // A negative index means the caret is not in the argument area, so any earlier highlight is
    // cleared before the loop may set a new one.
    if (currentParameterIndex < 0) context.setHighlightedParameter(null);

    final MyMethodData[] methodData = (MyMethodData[])context.getObjectsToView();
    // Only the arguments before the caret are matched; for index 2, the first two arguments are
    // taken, so the result is the parameter the third argument would fill.
    final List<RPsiElement> arguments = currentParameterIndex >= 0
                                        ? ContainerUtil.getFirstItems(parameterOwner.getArguments(), currentParameterIndex)
                                        : Collections.emptyList();
    // Items are visited in reverse, and each enabled match overwrites the highlight, so the
    // enabled matching item with the lowest index wins.
    for (int i = methodData.length - 1; i >= 0; i--) {
      final RbsMethodTypeSignature methodTypeSignature = methodData[i].myMethodTypeSignature;
      final Object currentParameter = findNextParameter(methodTypeSignature, arguments);
      // A signature stays enabled if some parameter or block remains to be filled, or if both the
      // call and the signature have no arguments at all.
      final boolean enabled = currentParameter != null ||
                              parameterOwner.getArguments().isEmpty() && methodTypeSignature.getParameters().isEmpty();
      context.setUIComponentEnabled(i, enabled);
      // Without an argument index, an item is highlighted only when the call matches the
      // signature's proc type.
      if (enabled && (currentParameterIndex >= 0 ||
                      RbsRubyTypeUtil.isMatchingProcTypeSignature(parameterOwner, methodTypeSignature))) {
        context.setHighlightedParameter(methodData[i]);
      }
    }
  }

  @Override
  public void updateUI(@NotNull MyMethodData methodData, @NotNull ParameterInfoUIContext context) {
    updateAndGetUi(methodData, context);
  }

  @VisibleForTesting
  public @NotNull String updateAndGetUi(@NotNull MyMethodData methodData, @NotNull ParameterInfoUIContext context) {
    final RbsMethodTypeSignature methodTypeSignature = methodData.myMethodTypeSignature;
    final List<RType> containerTypeVariableTypes = methodData.myContainerTypeVariableTypes;
    if (methodTypeSignature.getParameters().isEmpty() && methodTypeSignature.getBlockTypeSignature() == null) {
      final String message = CodeInsightBundle.message("parameter.info.no.parameters");
      // Offsets of -1 mean that nothing in the message is highlighted.
      return context.setupUIComponentPresentation(message, -1, -1, !context.isUIComponentEnabled(), false, false, context.getDefaultParameterColor());
    }

    final StringBuilder sb = new StringBuilder();
    // The parameter found is compared by identity below, which works because it comes from this
    // same signature object.
    final Object currentParameter = findNextParameter(methodTypeSignature, context);
    int highlightStartOffset = -1;
    int highlightEndOffset = -1;
    for (Parameter parameter : methodTypeSignature.getParameters()) {
      if (sb.length() != 0) sb.append(", ");
      final String parameterPresentation = RbsRubyTypeSignaturePresenter
        .getPresentableText(containerTypeVariableTypes, Collections.emptyList(), parameter);
      if (parameter == currentParameter) {
        // The start is taken before appending and the end after; with "Integer a" already written,
        // a current second parameter gets start 11, after "Integer a, ".
        highlightStartOffset = sb.length();
        highlightEndOffset = sb.append(parameterPresentation).length();
      } else {
        sb.append(parameterPresentation);
      }
    }
    final RbsProcTypeSignature blockTypeSignature = methodTypeSignature.getBlockTypeSignature();
    if (blockTypeSignature != null) {
      if (sb.length() != 0) sb.append(", ");
      // An optional block is shown as "?&", a required one as "&", and the prefix is included in
      // the highlighted range.
      final String blockKeywordPrefix = methodTypeSignature.isBlockOptional() ? "?&" : "&";
      final String blockPresentation = RbsRubyTypeSignaturePresenter
        .getPresentableText(containerTypeVariableTypes, Collections.emptyList(), blockTypeSignature);
      if (blockTypeSignature == currentParameter) {
        highlightStartOffset = sb.length();
        highlightEndOffset = sb.append(blockKeywordPrefix).append(blockPresentation).length();
      } else {
        sb.append(blockKeywordPrefix).append(blockPresentation);
      }
    }
    return context.setupUIComponentPresentation(sb.toString(), highlightStartOffset, highlightEndOffset, !context.isUIComponentEnabled(), false, false, context.getDefaultParameterColor());
  }

  private static @NotNull List<MyMethodData> createMethodData(@NotNull Project project,
                                                              @NotNull SearchScope searchScope,
                                                              @NotNull RPossibleCall parameterOwner) {
    // The Ruby-side resolution of the command gives the caller FQN used later to filter RBS
    // containers; it is empty when the command does not resolve.
    final Symbol rubyMethodSymbol = ResolveUtil.resolveToSymbolWithCaching(ObjectUtils.doIfNotNull(parameterOwner.getPsiCommand(), psiCommand -> psiCommand.getReference()));
    final String containerFqn = rubyMethodSymbol != null ? rubyMethodSymbol.getFQNWithNesting().getCallerFQN().getFullPath()
                                                         : "";

    // A union or intersection receiver type is split so that each member type is looked up on its
    // own; distinct then merges equal overloads through MyMethodData.equals.
    return RTypeUtil.flattenUnionAndIntersectionType(RTypeUtil.getTypeForReceiver(parameterOwner))
      .stream()
      .<MyMethodData>flatMap(type -> {
        final RbsContainerSymbol containerSymbol = RbsRubyTypeUtil.findContainerSymbolForRubyType(project, searchScope, type);
        // Stream.flatMap treats a null result as an empty stream, so this member type simply
        // contributes nothing.
        if (containerSymbol == null) return null;
        final Stream<? extends com.intellij.model.Symbol> superOrAllChildren;
        final String command;
        // A super call has no name of its own, so the enclosing Ruby method's name is used, and
        // only the container's super members are searched.
        if (!RubyPsiUtil.isSuperCall(parameterOwner)) {
          superOrAllChildren = containerSymbol.allChildren(project, searchScope);
          command = RubyPsiUtil.getCallCommand(parameterOwner);
        } else {
          superOrAllChildren = containerSymbol.superChildren(project, searchScope);
          command = ObjectUtils.doIfNotNull(RubyPsiUtil.getContainingRMethod(parameterOwner), PsiNamedElement::getName);
        }
        if (command == null) return null;

        // The first RBS method symbol with the command's name is taken after passing through
        // RbsContainerSymbolUtil.inlineInitialize.
        final RbsMethodSymbol callingMethod = superOrAllChildren
          .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
          .filter(it -> it.getName().equals(command))
          .mapMulti(RbsContainerSymbolUtil.inlineInitialize(project, searchScope, containerSymbol))
          .findFirst()
          .orElse(null);
        // For containers of type RbsRubyContainerSymbol, the method is kept only if Ruby
        // resolution succeeded and the method's container FQN equals the resolved caller FQN.
        if (callingMethod == null ||
            containerSymbol instanceof RbsRubyContainerSymbol && (rubyMethodSymbol == null || !containerFqn.equals(callingMethod.getContainerFqn().join()))) {
          return null;
        }

        final List<RType> containerTypeArguments;
        final Function<RbsTypeSignature, RbsTypeSignature> typeVariableBinding;
        // For an instance-side initialize reached through a singleton, no receiver type arguments
        // apply; the binding comes from the original instance symbol instead.
        if (containerSymbol instanceof RbsSingletonSymbol && isInitializeMethod(callingMethod)) {
          // handle constructors for generic classes
          containerTypeArguments = Collections.emptyList();
          // When no binding exists for the method's declaring container, UNTYPED is used.
          typeVariableBinding = ((RbsSingletonSymbol)containerSymbol).getOriginalSymbol().getTypeVariableBinding(project, searchScope).getOrDefault(callingMethod.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);
        } else {
          // Otherwise the receiver type supplies the type arguments, and the binding is taken from
          // the matched container itself.
          containerTypeArguments = RbsRubyTypeVariableExtractor.getTypeArguments(type);
          typeVariableBinding = containerSymbol.getTypeVariableBinding(project, searchScope).getOrDefault(callingMethod.getContainerSymbol(), RbsTypeSignatureBinding.UNTYPED);
        }
        // Each overload is first bound to the container's type variables and then resolved, giving
        // one item per overload.
        return callingMethod.getMethodTypeSignatures(project, searchScope)
          .stream()
          .map(methodTypeSignature -> methodTypeSignature.apply(typeVariableBinding).apply(new RbsTypeSignatureResolver(project, searchScope)))
          .map(methodTypeSignature -> new MyMethodData(containerTypeArguments, command, methodTypeSignature));
      })
      .distinct()
      .toList();
  }

  /**
   * Replays Ruby argument matching over the given arguments. For (Integer a, String b, key:
   * Symbol), the argument "1" uses up a and yields b. With "1, key: :x", a and key are filled,
   * keywords count as started, and with no keyword rest the block signature is returned, which may
   * be null.
   */
  private static @Nullable Object findNextParameter(@NotNull RbsProcTypeSignature methodTypeSignature,
                                                    @NotNull List<RPsiElement> arguments) {
    final List<Parameter> allParameters = methodTypeSignature.getParameters();
    final LinkedList<Parameter> positionalParameters = allParameters.stream()
      .filter(Parameter::isPositional)
      .collect(Collectors.toCollection(LinkedList::new));
    final Map<String, Parameter> keywordParameters = allParameters.stream()
      .filter(Parameter::isKeyword)
      .collect(Collectors.toMap(Parameter::getKeywordName, Function.identity(), (v1, v2) -> v1, LinkedHashMap::new));
    final Parameter positionalRestParameter = ContainerUtil.find(allParameters, Parameter::isPositionalRest);
    final Parameter keywordRestParameter = ContainerUtil.find(allParameters, Parameter::isKeywordRest);

    boolean alreadyFilledKeywordParameters = false;
    for (RPsiElement argument : arguments) {
      switch (ArgMapping.getIncomingType(argument)) {
        case NONE -> {
          // A positional rest absorbs any number of arguments; if no rest exists and all
          // positionals are used, there are too many arguments and null is returned.
          final Parameter currentParameter = ObjectUtils.coalesce(positionalParameters.poll(), positionalRestParameter);
          if (currentParameter == null) return null;
        }
        // A double-splat hash may fill any keyword, so every keyword counts as filled.
        case HASH_TO_ARG -> {
          keywordParameters.clear();
          alreadyFilledKeywordParameters = true;
        }
        // A splat array may fill every named positional, but a positional rest parameter is still
        // left for later arguments.
        case ARRAY_TO_ARG -> positionalParameters.clear();
        case ASSOC -> {
          final String keyword = ObjectUtils.doIfCast(argument, RAssoc.class, RAssoc::getKeyText);
          //noinspection SuspiciousMethodCalls
          final Parameter currentParameter = ObjectUtils.coalesce(keywordParameters.remove(keyword), keywordRestParameter);
          if (currentParameter == null) return null;
          alreadyFilledKeywordParameters = true;
        }
        case FORWARDING -> {
          // With forwarded arguments, which parameter comes next cannot be told.
          return null;
        }
      }
    }
    final Parameter nextPositionalParameter = ObjectUtils.coalesce(positionalParameters.poll(), positionalRestParameter);
    // Once keywords have started, remaining positionals are skipped; next comes the first unused
    // keyword, then the keyword rest, then the block.
    if (alreadyFilledKeywordParameters || nextPositionalParameter == null) {
      final Parameter nextKeywordParameter = ObjectUtils.coalesce(ContainerUtil.getFirstItem(keywordParameters.values()), keywordRestParameter);
      if (nextKeywordParameter != null) {
        return nextKeywordParameter;
      } else {
        return methodTypeSignature.getBlockTypeSignature();
      }
    } else {
      return nextPositionalParameter;
    }
  }

  /**
   * One hint item. Equality compares the signature's content rather than its identity, so
   * identical overloads reached through different union members collapse under distinct();
   * hashCode uses the same fields.
   */
  public static class MyMethodData {
    /**
     * Type arguments of the receiver, passed to the presenter when rendering parameter types.
     */
    private final List<RType> myContainerTypeVariableTypes;
    /**
     * Method name, used to re-find the call after its PSI is invalidated.
     */
    private final String myCommand;
    private final RbsMethodTypeSignature myMethodTypeSignature;

    private MyMethodData(@NotNull List<RType> containerTypeVariableTypes,
                         @NotNull String command,
                         @NotNull RbsMethodTypeSignature methodTypeSignature) {
      this.myContainerTypeVariableTypes = containerTypeVariableTypes;
      this.myCommand = command;
      this.myMethodTypeSignature = methodTypeSignature;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
      if (this == obj) return true;
      if (obj == null || !getClass().equals(obj.getClass())) return false;
      final MyMethodData that = (MyMethodData)obj;
      return myContainerTypeVariableTypes.equals(that.myContainerTypeVariableTypes) &&
             myCommand.equals(that.myCommand) &&
             myMethodTypeSignature.getTypeVariableNames().equals(that.myMethodTypeSignature.getTypeVariableNames()) &&
             myMethodTypeSignature.getParameters().equals(that.myMethodTypeSignature.getParameters()) &&
             myMethodTypeSignature.isBlockOptional() == that.myMethodTypeSignature.isBlockOptional() &&
             Objects.equals(myMethodTypeSignature.getBlockTypeSignature(), that.myMethodTypeSignature.getBlockTypeSignature());
    }

    public @NotNull String getCommand() {
      return myCommand;
    }

    @Override
    public int hashCode() {
      return Objects.hash(myContainerTypeVariableTypes, myCommand, myMethodTypeSignature.getTypeVariableNames(), myMethodTypeSignature.getParameters(), myMethodTypeSignature.isBlockOptional(), myMethodTypeSignature.getBlockTypeSignature());
    }
  }

  private static @Nullable RPossibleCall findCallAtOffset(@NotNull PsiFile file, int offset) {
    // At the end of the file findElementAt returns null, so the deepest last leaf is used instead.
    return Optional.ofNullable(file.findElementAt(offset))
      .or(() -> offset == file.getTextLength() ? Optional.of(PsiTreeUtil.getDeepestLast(file)) : Optional.empty())
      .map(element -> element instanceof PsiWhiteSpace || PsiUtilCore.getElementType(element) == RubyTokenTypes.tEOL
                      ? PsiTreeUtil.prevVisibleLeaf(element) : element)
      .map(leafElement ->
             (RPossibleCall)PsiTreeUtil.findFirstParent(leafElement, true, element -> element instanceof RPossibleCall && ((RPossibleCall)element).isCall()))
      .filter(it -> !(it instanceof RReference))
      .orElse(null);
  }

  private static @Nullable RPossibleCall findParameterOwner(@NotNull PsiFile file, int offset) {
    RPossibleCall parameterOwner = findCallAtOffset(file, offset);
    // A local variable or parameter identifier is not a call, so its enclosing possible call is
    // used.
    if (parameterOwner instanceof RIdentifier && (((RIdentifier)parameterOwner).isLocalVariable() || ((RIdentifier)parameterOwner).isParameter())) {
      parameterOwner = PsiTreeUtil.getParentOfType(parameterOwner, RPossibleCall.class);
    }
    parameterOwner = RCallNavigator.getRealCall(parameterOwner);
    if (parameterOwner == null) return null;

    // When the call has a left parenthesis, it counts only while the caret is inside its text
    // range.
    final boolean foundLeftParentheses = PsiTreeUtil.findSiblingForward(parameterOwner.getFirstChild(), RubyTokenTypes.tfLPAREN, null) != null;
    if (foundLeftParentheses) return parameterOwner.getTextRange().contains(offset) ? parameterOwner : null;

    final Project project = parameterOwner.getProject();
    final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    if (document == null) return null;

    final int offsetLine = document.getLineNumber(offset);
    final int parameterOwnerLine = document.getLineNumber(parameterOwner.getTextRange().getEndOffset());
    return parameterOwner.getTextOffset() <= offset && offsetLine <= parameterOwnerLine ? parameterOwner : null;
  }

  private static @Nullable Object findNextParameter(@NotNull RbsMethodTypeSignature methodTypeSignature,
                                                    @NotNull ParameterInfoUIContext context) {
    final int currentParameterIndex = context.getCurrentParameterIndex();
    // A negative index means the caret is outside the arguments, so no parameter is marked.
    if (currentParameterIndex < 0) {
      return null;
    }

    // The owner was set by this handler, so it is an RPossibleCall; only arguments before the
    // caret are matched.
    return findNextParameter(methodTypeSignature, ContainerUtil.getFirstItems(((RPossibleCall)context.getParameterOwner()).getArguments(), currentParameterIndex));
  }

  private static int getCurrentParameterIndex(@NotNull RPossibleCall parameterOwner, @NotNull UpdateParameterInfoContext context) {
    final int offset = context.getOffset();
    if (parameterOwner instanceof RCall rCall) {
      final RListOfExpressions arguments = rCall.getCallArguments();
      final PsiElement command = rCall.getPsiCommand();
      // The caret is at least one character past the command, for example past the space in "foo
      // |".
      if (command.getTextRange().getEndOffset() + 1 <= offset) {
        if (arguments instanceof REmptyListOfExpressionsImpl) {
          // An empty argument list means the caret is on the first argument.
          return 0;
        } else {
          // Clamping to the arguments' start makes a caret in the gap before the first argument
          // count as that argument.
          return ParameterInfoUtils.getCurrentParameterIndex(arguments.getNode(), Math.max(arguments.getTextOffset(), offset), RubyTokenTypes.tCOMMA);
        }
      }
      else {
        return ParameterInfoUtils.getCurrentParameterIndex(arguments.getNode(), offset, RubyTokenTypes.tCOMMA);
      }
    }
    else {
      // A call with no argument list gets index 0 once the caret passes its end, and -1 otherwise.
      return parameterOwner.getTextRange().getEndOffset() < offset ? 0 : -1;
    }
  }

  /**
   * True only for an instance-declared initialize, which marks a constructor call made through a
   * singleton.
   */
  private static boolean isInitializeMethod(@NotNull RbsMethodSymbol rbsMethodSymbol) {
    return rbsMethodSymbol.getDeclarationType() == RbsDeclarationType.INSTANCE_DECLARATION &&
           "initialize".equals(rbsMethodSymbol.getName());
  }
}
