package com.intellij.lang.javascript.inspection.dataflow;

import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.codeInsight.dataflow.DFAEngine;
import com.intellij.codeInsight.dataflow.DFALimitExceededException;
import com.intellij.codeInsight.dataflow.DfaInstance;
import com.intellij.codeInsight.dataflow.Semilattice;
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector.Access;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.frameworks.react.references.JSXResolveUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSConditionOwner;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.controlflow.JSControlFlowService;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSConditionInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSReadWriteInstruction;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSFunctionBaseImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.ImplicitJSVariableImpl;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardUtil;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a data flow analysis over one control flow and fills the caller's collections. It records
 * values written but never read, values overwritten while unread, reads that nothing makes safe,
 * variables read at least once, and names referenced from nested functions.
 */
public final class JSControlFlowProcessor {
  /**
   * Shared start state. The transfer function clones it before any instruction is applied, because
   * valueWritten and valueRead change a state in place.
   */
  public static final DefinedValuesInfo INITIAL = new DefinedValuesInfo();
  @NotNull private final Map<JSVariable, Set<JSExpression>> myResultVariablesWritten;
  private final Map<JSVariable, Set<JSExpression>> myResultVariablesOverwritten;
  private final Map<JSExpression, JSVariable> myVariablesReadWithoutInitialization;
  private final Set<? super JSVariable> myReadAtLeastOnce;
  private final Set<String> myVariablesReferencedInInners;

  /**
   * Facts for one variable at one point. variablesWritten holds the right-hand expressions that
   * may reach here, variablesRead those already read, and variablesOverwritten those replaced by a
   * later write while still unread.
   */
  private static final class VariableInfo {
    @NotNull
    public final Set<JSExpression> variablesWritten;
    @NotNull
    public final Set<JSExpression> variablesOverwritten;
    @NotNull
    public final Set<JSExpression> variablesRead;

    VariableInfo(@NotNull final Set<JSExpression> variablesWritten,
                 @Nullable final Set<JSExpression> variablesOverwritten,
                 @NotNull final Set<JSExpression> variablesRead) {
      this.variablesWritten = variablesWritten;
      // A null overwritten set becomes an empty one, so this field is never null.
      this.variablesOverwritten = variablesOverwritten == null ? new THashSet<>() : variablesOverwritten;
      this.variablesRead = variablesRead;
    }

    VariableInfo() {
      this(new THashSet<>(), new THashSet<>(), new THashSet<>());
    }

    /**
     * Copies every set, so the clone can change without touching its source.
     */
    VariableInfo cloneState() {
      final Set<JSExpression> written = new THashSet<>(variablesWritten);
      final Set<JSExpression> overWritten = new THashSet<>(variablesOverwritten);
      final Set<JSExpression> read = new THashSet<>(variablesRead);
      return new VariableInfo(written, overWritten, read);
    }

    /**
     * Equality over all three sets lets the semilattice tell when the fixpoint is reached.
     */
    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (!(o instanceof VariableInfo)) return false;

      final VariableInfo that = (VariableInfo)o;

      if (!variablesWritten.equals(that.variablesWritten)) return false;
      if (!variablesOverwritten.equals(that.variablesOverwritten)) return false;
      if (!variablesRead.equals(that.variablesRead)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = variablesWritten.hashCode();
      result = 31 * result + variablesOverwritten.hashCode();
      result = 31 * result + variablesRead.hashCode();
      return result;
    }
  }

  /**
   * Whole analysis state at one instruction. conditionalVariables holds variables guarded on the
   * current path, and reads of these are not reported as uninitialized. It stays null until the
   * first guard.
   */
  private final static class DefinedValuesInfo {
    @NotNull final Map<JSVariable, VariableInfo> myVariableInfo;
    @Nullable Set<JSVariable> conditionalVariables;

    @Contract(pure = true)
    private DefinedValuesInfo(@NotNull final Map<JSVariable, VariableInfo> variableInfo) {
      myVariableInfo = variableInfo;
    }

    DefinedValuesInfo() {
      this(new THashMap<>());
    }

    /**
     * Deep copy: each VariableInfo is cloned and the conditional set is copied, so a branch can
     * change its copy freely.
     */
    DefinedValuesInfo cloneState() {
      final Map<JSVariable, VariableInfo> variableInfo = new THashMap<>();
      myVariableInfo.forEach((variable, varInfo) -> variableInfo.put(variable, varInfo.cloneState()));
      final DefinedValuesInfo newInfo = new DefinedValuesInfo(variableInfo);
      if (conditionalVariables != null) {
        newInfo.conditionalVariables = new THashSet<>(conditionalVariables);
      }

      return newInfo;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (!(o instanceof DefinedValuesInfo)) return false;

      final DefinedValuesInfo info = (DefinedValuesInfo)o;

      if (!myVariableInfo.equals(info.myVariableInfo)) return false;
      if (!Objects.equals(conditionalVariables, info.conditionalVariables)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = myVariableInfo.hashCode();
      result = 31 * result + (conditionalVariables != null ? conditionalVariables.hashCode() : 0);
      return result;
    }
  }

  /**
   * Stores the results taken from the state of the last instruction. If the engine throws
   * DFALimitExceededException, nothing is stored and the result maps stay as the caller passed
   * them.
   */
  public void processInstructions(@NotNull final Instruction[] instructions) {
    final Semilattice<DefinedValuesInfo> semilattice = new Semilattice<>() {
      @Override
      public DefinedValuesInfo join(final ArrayList<DefinedValuesInfo> predInstructions) {
        // No predecessor means the entry. A single predecessor's state is passed on as is, without
        // a copy; copying is left to the transfer function.
        if (predInstructions.isEmpty()) {
          return INITIAL;
        }
        else if (predInstructions.size() == 1) {
          return predInstructions.get(0);
        }

        // Two or more predecessors merge into a fresh state. mergeBranches does not carry
        // conditionalVariables, so guards are always dropped at a join, even when every path had
        // one.
        final DefinedValuesInfo info = new DefinedValuesInfo();

        mergeBranches(predInstructions, info);

        return info;
      }

      @Override
      public boolean eq(@NotNull final DefinedValuesInfo e1, @NotNull final DefinedValuesInfo e2) {
        return e1.equals(e2);
      }
    };

    final DfaInstance<DefinedValuesInfo> instance = new DfaInstance<>() {
      @Override
      public DefinedValuesInfo fun(DefinedValuesInfo info, final Instruction instruction) {
        // The state is changed in place further down, so it is cloned whenever it may be shared.
        // That is always the case for INITIAL. With a single predecessor, it is cloned when that
        // predecessor has several successors or this instruction does. With several predecessors,
        // the join has already built a fresh state.
        if (INITIAL == info) {
          info = info.cloneState();
        }
        else {
          final Collection<Instruction> allPred = instruction.allPred();
          if (allPred.size() == 1) {
            final Instruction singlePrev = allPred.iterator().next();
            if (singlePrev.allSucc().size() != 1 || instruction.allSucc().size() > 1) {
              info = info.cloneState();
            }
          }
        }

        return processInstruction(instruction, JSControlFlowProcessor.this, info);
      }

      @Override
      @NotNull
      public DefinedValuesInfo initial() {
        return INITIAL;
      }
    };

    final DFAEngine<DefinedValuesInfo> engine = new DFAEngine<>(instructions, instance, semilattice);
    try {
      final List<DefinedValuesInfo> infos = engine.performDFA();
      if (infos.isEmpty()) {
        return;
      }

      // Only the exit state is read. Example: for `x = a; x = b;` with no read, written is {a, b}
      // and read is empty, so both go to the unread result, and a is also in the overwritten one.
      final Map<JSVariable, VariableInfo> infoMap = infos.get(infos.size() - 1).myVariableInfo;
      for (Map.Entry<JSVariable, VariableInfo> entry : infoMap.entrySet()) {
        final Set<JSExpression> variablesWrittenResult = new THashSet<>();

        final VariableInfo variableInfo = entry.getValue();
        final Set<JSExpression> writtenSet = variableInfo.variablesWritten;
        final Set<JSExpression> readSet = variableInfo.variablesRead;

        for (final JSExpression written : writtenSet) {
          if (!readSet.contains(written)) {
            variablesWrittenResult.add(written);
          }
        }
        myResultVariablesWritten.put(entry.getKey(), variablesWrittenResult);
        myResultVariablesOverwritten.put(entry.getKey(), variableInfo.variablesOverwritten);
      }
    }
    catch (DFALimitExceededException ignored) { }
  }

  public static void processControlFlow(@NotNull final JSExecutionScope element,
                                        @NotNull final JSControlFlowProcessor controlFlowProcessor) {
    final JSControlFlowService.JSControlFlow flow = JSControlFlowService.getService(element.getProject()).getControlFlow(element);

    final Instruction[] instructions = flow.getInstructions();

    // An empty flow is not analyzed.
    if (ArrayUtil.getFirstElement(instructions) == null) {
      return;
    }
    controlFlowProcessor.processInstructions(instructions);
  }

  /**
   * Transfer function for one instruction. The order of the checks matters. Any Read of an
   * expression is handled as a read before the element kind is examined, and a plain JSVariable is
   * handled only on Write. Conditions change the state only on their true edge.
   */
  @NotNull
  public static DefinedValuesInfo processInstruction(@NotNull final Instruction currentInstruction,
                                                     @NotNull final JSControlFlowProcessor controlFlowProcessor,
                                                     @NotNull DefinedValuesInfo info) {
    final PsiElement element = currentInstruction.getElement();

    if (currentInstruction instanceof JSReadWriteInstruction) {
      final Access access = ((JSReadWriteInstruction)currentInstruction).getAccess();
      if (access == Access.Read && element instanceof JSExpression) {
        return controlFlowProcessor.valueRead((JSExpression)element, info);
      }
      else if (element instanceof JSForInStatement) {
        return processForInStatement(controlFlowProcessor, (JSForInStatement)element, access, info);
      }

      else if (element instanceof JSReferenceExpression) {
        return processJSReferenceExpression(controlFlowProcessor, (JSReferenceExpression)element, access, info);
      }
      else if (element instanceof JSAssignmentExpression) {
        return processJSAssignmentExpression(controlFlowProcessor, (JSAssignmentExpression)element, access, info);
      }
      else if (element instanceof JSDefinitionExpression) {
        return processJSDefinitionExpression(controlFlowProcessor, (JSDefinitionExpression)element, info);
      }
      else if (access == Access.Write && element instanceof JSVariable) {
        return processJSVariable(controlFlowProcessor, (JSVariable)element, info);
      }
    }
    else if (element instanceof JSFunction) {
      // A function leaves the state unchanged. It only adds the outside names its body references
      // to myVariablesReferencedInInners.
      controlFlowProcessor.functionEncountered((JSFunction)element);
      return info;
    }
    else if (currentInstruction instanceof JSConditionInstruction) {
      if(((JSConditionInstruction)currentInstruction).getValue()) {
        return controlFlowProcessor.processConditionalTrueInstruction(currentInstruction.getElement(), info);
      }
    }

    return info;
  }

  @NotNull
  private static DefinedValuesInfo processForInStatement(@NotNull JSControlFlowProcessor processor,
                                                         @NotNull JSForInStatement element,
                                                         @NotNull final Access access,
                                                         @NotNull DefinedValuesInfo info) {

    // Read and ReadWrite access on the loop statement leave the state unchanged.
    if(access != Access.Write) {
      return info;
    }

    final JSExpression expression = element.getVariableExpression();
    if(expression instanceof JSReferenceExpression) {
      return processJSReferenceExpression(processor, (JSReferenceExpression)expression, access, info);
    }

    return info;
  }

  @NotNull
  private static DefinedValuesInfo processJSDefinitionExpression(@NotNull final JSControlFlowProcessor controlFlowProcessor,
                                                                 @NotNull final JSDefinitionExpression element,
                                                                 @NotNull DefinedValuesInfo info) {
    // Only a definition that is the variable of a for-in loop with a collection is recorded.
    // Anything else leaves the state unchanged.
    final JSExpression expression = element.getExpression();
    if(expression == null) return info;

    final PsiElement parent = element.getParent();
    if (parent instanceof JSForInStatement) {
      JSExpression collectionExpression = ((JSForInStatement)parent).getCollectionExpression();
      if (collectionExpression != null) {
        return controlFlowProcessor.valueWritten(expression, collectionExpression, info);
      }
    }

    return info;
  }

  private static DefinedValuesInfo processJSReferenceExpression(@NotNull final JSControlFlowProcessor controlFlowProcessor,
                                                                 @NotNull final JSReferenceExpression node,
                                                                 @NotNull final Access access,
                                                                 @NotNull DefinedValuesInfo info) {
    final PsiElement parent = node.getParent();
    // The loop variable of `for (x in obj)` receives the collection as its value. A null
    // collection resets the variable's facts in valueWritten.
    if(parent instanceof JSForInStatement && ((JSForInStatement)parent).getVariableExpression() == node) {
      final JSForInStatement forInStatement = (JSForInStatement)parent;
      return controlFlowProcessor.valueWritten(node, forInStatement.getCollectionExpression(), info);
    }

    if (access == Access.Write) {
      // A destructuring target receives its source. Otherwise node.getReference(), cast to an
      // expression, is recorded as the value.
      final JSExpression initializer = JSDestructuringUtil.getDestructuringAssignmentSource(node);
      return controlFlowProcessor.valueWritten(node, initializer != null ? initializer : (JSExpression)node.getReference(), info);
    }
    else if (access == Access.ReadWrite) {
      // Read-modify-write such as `x++`: the read goes first, so the old value counts as read and
      // the write does not move it to the overwritten set.
      final DefinedValuesInfo newInfo = controlFlowProcessor.valueRead(node, info);
      return controlFlowProcessor.valueWritten(node, (JSExpression)node.getReference(), newInfo);
    }

    return info;
  }

  @NotNull
  private static DefinedValuesInfo processJSVariable(@NotNull final JSControlFlowProcessor processor,
                                                     @NotNull final JSVariable element,
                                                     @NotNull DefinedValuesInfo info) {
    // An initializer counts only when the variable has a name identifier. Without one, this falls
    // through to the null write below. With no initializer, a destructuring initializer is tried
    // first, then the collection of an enclosing for-in declaration.
    final PsiElement identifier = element.getNameIdentifier();
    JSExpression initializer = element.getInitializer();
    if (initializer != null) {
      if(identifier != null) {
        return processor.valueWritten(element, initializer, info);
      }
    } else if ((initializer = JSDestructuringUtil.getNearestDestructuringInitializer(element)) != null) {
      return processor.valueWritten(element, initializer, info);
    } else {
      final PsiElement varStatement = JSDestructuringUtil.getParentSkippingDestructuring(element);
      PsiElement parent = varStatement != null ? varStatement.getParent() : null;

      if(parent instanceof JSForInStatement && ((JSForInStatement)parent).getDeclarationStatement() == varStatement) {
        final JSExpression collectionExpression = ((JSForInStatement)parent).getCollectionExpression();
        if(collectionExpression != null) {
          return processor.valueWritten(element, collectionExpression, info);
        }
      }
    }

    // A declaration with no value resets the variable to empty facts.
    return processor.valueWritten(element, null, info);
  }

  @NotNull
  private static DefinedValuesInfo processJSAssignmentExpression(@NotNull JSControlFlowProcessor controlFlowProcessor,
                                                                 @NotNull JSAssignmentExpression element,
                                                                 @NotNull Access access,
                                                                 @NotNull DefinedValuesInfo info) {
    final JSDefinitionExpression definitionExpression = element.getDefinitionExpression();
    if (definitionExpression == null) {
      return info;
    }

    final JSExpression initializerExpression = JSTypeGuardUtil.getInitializerExpression(element);
    final JSExpression expression = definitionExpression.getExpression();
    if (expression == null) {
      return info;
    }

    if (access == Access.Write) {
      return controlFlowProcessor.valueWritten(expression, initializerExpression, info);
    }
    else if (access == Access.ReadWrite) {
      // Compound assignment such as `x += y`: the read goes first, so the old value counts as read
      // before the new one is written.
      final DefinedValuesInfo newInfo = controlFlowProcessor.valueRead(expression, info);
      return controlFlowProcessor.valueWritten(expression, initializerExpression, newInfo);
    }
    return info;
  }

  /**
   * The collections are kept by reference, and the analysis writes its results into them.
   */
  public JSControlFlowProcessor(@NotNull final Map<JSVariable, Set<JSExpression>> variablesWritten,
                                @NotNull final Map<JSExpression, JSVariable> variablesReadWithoutInitialization,
                                @NotNull final Set<? super JSVariable> readAtLeastOnce,
                                @NotNull final Set<String> variablesReferencedInInners,
                                @NotNull final Map<JSVariable, Set<JSExpression>> valuesOverwritten) {
    myResultVariablesWritten = variablesWritten;
    myVariablesReadWithoutInitialization = variablesReadWithoutInitialization;
    myReadAtLeastOnce = readAtLeastOnce;
    myVariablesReferencedInInners = variablesReferencedInInners;
    myResultVariablesOverwritten = valuesOverwritten;
  }

  @NotNull
  public DefinedValuesInfo valueRead(@Nullable final JSExpression expression, @NotNull final DefinedValuesInfo info) {
    // Only unqualified references and JSX tags with a top-level reference are tracked. `a.b` and
    // other expressions leave the state unchanged.
    if (expression instanceof JSReferenceExpression && ((JSReferenceExpression)expression).getQualifier() == null) {
      return valueRead(expression, ((JSReferenceExpression)expression).resolve(), info);
    }
    else if(expression instanceof JSXXmlLiteralExpressionImpl) {
      final PsiPolyVariantReference reference = JSXResolveUtil.getTopLevelReference((JSXmlLiteralExpression)expression);
      if(reference != null) {
        return valueRead(expression, reference.resolve(), info);
      }
    }
    return info;
  }

  @NotNull
  public DefinedValuesInfo processConditionalTrueInstruction(@Nullable PsiElement expression, @NotNull DefinedValuesInfo info) {
    if (expression instanceof JSBinaryExpression) {
      // look for a typeof operand on either side of the comparison
      JSExpression possibleTypeOf = ((JSBinaryExpression)expression).getLOperand();
      IElementType binaryOperation = ((JSBinaryExpression)expression).getOperationSign();
      if (!JSTokenTypes.EQUALITY_OPERATIONS.contains(binaryOperation)) {
        return info;
      }

      if (!(possibleTypeOf instanceof JSPrefixExpression)) {
        possibleTypeOf = ((JSBinaryExpression)expression).getROperand();
        if (!(possibleTypeOf instanceof JSPrefixExpression)) {
          return info;
        }
      }

      final IElementType sign = ((JSPrefixExpression)possibleTypeOf).getOperationSign();
      if (sign == JSTokenTypes.TYPEOF_KEYWORD) {
        JSExpression typeOfExpression = JSUtils.unparenthesize(((JSPrefixExpression)possibleTypeOf).getExpression());
        if (typeOfExpression instanceof JSReferenceExpression) {
          expression = typeOfExpression;
        }
      }
    }
    if (!(expression instanceof JSReferenceExpression)) {
      return info;
    }

    final PsiElement resolved = ((JSReferenceExpression)expression).resolve();
    if (!(resolved instanceof JSVariable)) {
      return info;
    }

    final DefinedValuesInfo newInfo = info.cloneState();
    if (newInfo.conditionalVariables == null) {
      newInfo.conditionalVariables = new THashSet<>(1);
    }
    newInfo.conditionalVariables.add((JSVariable)resolved);
    return newInfo;
  }

  @NotNull
  public DefinedValuesInfo valueRead(@NotNull final JSExpression expression, @Nullable final PsiElement resolve, @NotNull final DefinedValuesInfo info) {
    if (!(resolve instanceof JSVariable) || resolve instanceof ImplicitJSVariableImpl) {
      return info;
    }
    final JSVariable var = (JSVariable)resolve;

    boolean readSomething = resolve instanceof JSParameter || TypeScriptPsiUtil.isAmbientDeclaration(var); // safe to treat params and ambient declarations as read
    final VariableInfo variableInfo = info.myVariableInfo.get(var);
    if (variableInfo != null) {
      final Set<JSExpression> read = variableInfo.variablesRead;

      final Set<JSExpression> written = variableInfo.variablesWritten;
      read.add(expression);
      // Every reaching value becomes read, not only the latest one.
      read.addAll(written);

      if (!written.isEmpty()) {
        readSomething = true;
      }
    }

    if (info.conditionalVariables != null && info.conditionalVariables.contains(var)) {
      readSomething = true;
    }

    if (!readSomething && isReadInConditional(expression)) {
      readSomething = true;
    }

    if (!readSomething && info.conditionalVariables != null && info.conditionalVariables.contains(var)) {
      readSomething = true;
    }

    if (!readSomething) {
      myVariablesReadWithoutInitialization.put(expression, var);
    }

    // This runs for every tracked read, whether it was reported or not.
    myReadAtLeastOnce.add(var);
    return info;
  }

  public void functionEncountered(JSFunction function) {
    ((JSFunctionBaseImpl)function).addReferencedExternalNames(myVariablesReferencedInInners);
  }

  /**
   * Joins two or more predecessor states into branch. Written and read sets are unions. The
   * overwritten set is the intersection over the branches that know the variable, so a value
   * counts as overwritten only if every such branch overwrote it. Branches without the variable
   * are skipped rather than treated as empty. Example: {a} on one path and {} on another gives {}.
   */
  public void mergeBranches(@NotNull List<DefinedValuesInfo> merge, @NotNull DefinedValuesInfo branch) {
    assert merge.size() > 1;

    Set<JSVariable> variables = new THashSet<>();
    merge.stream().map(info -> info.myVariableInfo.keySet()).forEach(variables::addAll);

    for (JSVariable variable : variables) {
      Set<JSExpression> written = new THashSet<>();
      Set<JSExpression> read = new THashSet<>();
      Set<JSExpression> overwritten = null;

      for (DefinedValuesInfo info : merge) {
        VariableInfo varInfo = info.myVariableInfo.get(variable);
        if(varInfo == null) {
          continue;
        }
        Set<JSExpression> infoRead = varInfo.variablesRead;
        Set<JSExpression> infoWritten = varInfo.variablesWritten;
        Set<JSExpression> infoOverwritten = varInfo.variablesOverwritten;

        written = ContainerUtil.union(written, infoWritten);
        read = ContainerUtil.union(read, infoRead);

        if (overwritten == null) {
          overwritten = new THashSet<>(infoOverwritten);
        }
        else {
          overwritten = new THashSet<>(ContainerUtil.intersection(overwritten, infoOverwritten));
        }
      }

      branch.myVariableInfo.put(variable, new VariableInfo(written, overwritten, read));
    }
  }

  /**
   * Records that the element receives rOperand, changing the state in place. Unqualified
   * references are resolved; qualified ones and non-variables are ignored.
   */
  @NotNull
  public DefinedValuesInfo valueWritten(@NotNull final JSElement element,
                                        @Nullable final JSExpression rOperand,
                                        @NotNull final DefinedValuesInfo info) {
    JSVariable var = null;
    if (element instanceof JSReferenceExpression && ((JSReferenceExpression)element).getQualifier() == null) {
      final PsiElement resolve = ((JSReferenceExpression)element).resolve();
      if (resolve instanceof JSVariable) {
        var = (JSVariable)resolve;
      }
    }
    else if (element instanceof JSVariable) {
      var = (JSVariable)element;
    }

    if (var == null) {
      return info;
    }

    // With no known value, the facts are replaced by empty ones, dropping earlier writes, reads
    // and overwrites.
    if (rOperand == null) {
      info.myVariableInfo.put(var, new VariableInfo());
      return info;
    }

    final Map<JSVariable, VariableInfo> infoMap = info.myVariableInfo;

    VariableInfo variableInfo = infoMap.get(var);
    if (variableInfo == null) {
      infoMap.put(var, new VariableInfo());
      variableInfo = infoMap.get(var);
    }
    final Set<JSExpression> valueWritten = variableInfo.variablesWritten;
    // A value already recorded changes nothing, so a write never marks itself as overwritten.
    if (valueWritten.contains(rOperand)) {
      return info;
    }

    final Set<JSExpression> valueRead = variableInfo.variablesRead;
    Set<JSExpression> valueOverwritten = variableInfo.variablesOverwritten;
    // Every earlier value that is still unread is now lost.
    for (final JSExpression expression : valueWritten) {
      if (!valueRead.contains(expression)) {
        valueOverwritten.add(expression);
      }
    }
    valueWritten.add(rOperand);
    return info;
  }

  /**
   * True when the read is itself a presence check: `!x`, `typeof x`, the condition of a condition
   * owner, an operand of `&&`, or a comparison with undefined on either side. Such reads are not
   * reported as uninitialized.
   */
  private static boolean isReadInConditional(@NotNull final JSExpression key) {
    final PsiElement parent = JSPsiImplUtils.getNonParenthesizeParent(key);

    if (parent instanceof JSPrefixExpression) {
      final IElementType sign = ((JSPrefixExpression)parent).getOperationSign();
      if (sign == JSTokenTypes.EXCL || sign == JSTokenTypes.TYPEOF_KEYWORD) {
        return true;
      }
    }

    if (isConditionOfBlock(key, parent)) {
      return true;
    }
    else if (parent instanceof JSBinaryExpression) {
      final JSBinaryExpression binaryExpression = (JSBinaryExpression)parent;
      final IElementType sign = binaryExpression.getOperationSign();
      if (sign == JSTokenTypes.ANDAND) {
        return true;
      }
      else if (JSTokenTypes.EQUALITY_OPERATIONS.contains(sign)) {
        // check for: (x === undefined) or (undefined === x)
        if (key == binaryExpression.getROperand() && JSSymbolUtil.isUndefinedExpression(binaryExpression.getLOperand()) ||
            key == binaryExpression.getLOperand() && JSSymbolUtil.isUndefinedExpression(binaryExpression.getROperand())) {
          return true;
        }
      }
    }

    return false;
  }

  @Contract("_, null -> false")
  private static boolean isConditionOfBlock(final JSExpression key, final PsiElement parent) {
    // key must be the whole condition. Since the caller skips parentheses, `if ((x))` counts, but
    // `if (f(x))` does not.
    return parent instanceof JSConditionOwner && key == ((JSConditionOwner)parent).getCondition();
  }
}
