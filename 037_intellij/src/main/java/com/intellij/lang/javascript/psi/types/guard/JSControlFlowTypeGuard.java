/*
 * Computes the narrowed type of one JavaScript or TypeScript reference by walking the control flow
 * graph backwards from the instruction that holds the reference. getNarrowedTypeImpl finds that
 * instruction. getTypeAtFlowNode memoizes a type per instruction. getTypeAtFlowNodeImpl steps back
 * through single predecessors until it meets an assignment, array mutation, switch case,
 * condition, loop junction, flow entry or merge point, and each kind is handled by its own method.
 * Merges join predecessor types by union. Entry points of nested non-final scopes continue in the
 * enclosing scope's flow. Arrays built up by push, unshift or indexed writes are tracked as marked
 * "evolving" array types and are finalized before the result is returned. The cache and the loop
 * stack are per-instance state, so an instance serves a single reference.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.codeInsight.controlflow.ControlFlow;
import com.intellij.codeInsight.controlflow.ControlFlowUtil;
import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.controlflow.JSControlFlowService;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCaseBlockInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSConditionInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSEntryPointInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSLoopJunctionInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSModificationInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSReadWriteInstruction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSControlFlowTypeGuard extends JSTypeGuardChecker {
  private static final Logger LOGGER = Logger.getInstance(JSControlFlowTypeGuard.class);
  /**
   * Marker stored as user data on array types built by getEvolvingArrayType. Any non-null value
   * makes isEvolvingArrayType true, and finalizeEvolvingArrayType removes it by storing null.
   */
  private static final Key<Boolean> EVOLVING_ARRAY = Key.create("js.cf.type.guard.evolving.array");
  private final boolean myUseAutoVariableType;
  private final boolean myUseAutoArrayType;
  private final boolean myStrictNullCheck;
  /**
   * Loop junctions currently being evaluated. When a back edge reaches a junction that is still on
   * this stack, the walk gets its provisional cached type or the declared type instead of
   * recursing again.
   */
  private final ArrayDeque<Instruction> myLoopStack = new ArrayDeque<>();
  /**
   * Memo from instruction to computed type, shared by every walk of this instance. getTypeAtLoop
   * may store a provisional value for a loop junction and overwrite it later.
   */
  private final Map<Instruction, JSType> myCalculatedTypes = ContainerUtil.newHashMap();

  /**
   * Public entry point with auto array types and strict null checks both turned off.
   */
  public JSControlFlowTypeGuard(@NotNull JSReferenceExpression reference,
                                @Nullable JSType startType,
                                @Nullable PsiElement resolveResult,
                                boolean useAutoVariableType) {
    this(reference, startType, resolveResult, false, useAutoVariableType, false);
  }

  protected JSControlFlowTypeGuard(@NotNull JSReferenceExpression reference,
                                @Nullable JSType startType,
                                @Nullable PsiElement resolveResult,
                                boolean useAutoArrayType,
                                boolean useAutoVariableType,
                                boolean strictNullCheck) {
    super(reference, startType, resolveResult);
    myUseAutoArrayType = useAutoArrayType;
    myUseAutoVariableType = useAutoVariableType;
    myStrictNullCheck = strictNullCheck;
  }

  /**
   * True when the expression is the object of an indexed write, as `a` in `a[0] = x`. Also true
   * when it qualifies `push`, `unshift` or `length`, as `a` in `a.push(1)`. False when that
   * qualified reference is itself a qualifier, as in `a.push.call(...)`.
   */
  public static boolean isEvolvingArrayOperationTarget(@NotNull JSExpression expression) {
    PsiElement parent = expression.getParent();
    if (parent instanceof JSIndexedPropertyAccessExpression && parent instanceof JSDefinitionExpression) {
      return true;
    }
    if (expression instanceof JSReferenceExpression && parent instanceof JSReferenceExpression) {
      final JSReferenceExpression parentExpression = (JSReferenceExpression)parent;
      if (parentExpression.getParent() instanceof JSReferenceExpression) return false;
      String name = parentExpression.getName();
      return isPushOrUnshiftName(name) || "length".equals(name);
    }
    return false;
  }

  public static boolean isPushOrUnshiftName(@Nullable String name) {
    return "push".equals(name) || "unshift".equals(name);
  }

  public static boolean isEmptyArrayExpression(@Nullable JSExpression expression) {
    return expression instanceof JSArrayLiteralExpression && ((JSArrayLiteralExpression)expression).getExpressions().length == 0;
  }

  /**
   * Returns true only under noImplicitAny, for a reference in the same file as its
   * non-destructured declaration, and only if that declaration has no type annotation, no export
   * modifier and is not ambient. Once the first checks pass, resolveResult must be a JSVariable,
   * because it is cast.
   */
  public static boolean useAutoTypes(@NotNull JSReferenceExpression reference, @NotNull PsiElement resolveResult, @Nullable TypeScriptConfig config) {
    if (config != null
        && config.noImplicitAny()
        && reference.getContainingFile().equals(resolveResult.getContainingFile())
        && !(resolveResult.getParent() instanceof JSDestructuringContainer)) {
      JSVariable result = (JSVariable)resolveResult;
      if (result.getTypeElement() != null) return false;
      JSAttributeList attributeList = result.getAttributeList();
      if (attributeList != null && attributeList.hasModifier(JSAttributeList.ModifierType.EXPORT)) return false;
      return !TypeScriptPsiUtil.isAmbientDeclaration(resolveResult);
    }
    return false;
  }

  @NotNull
  @Override
  protected JSType getNarrowedTypeImpl() {
    // Callers must hold a read action.
    ApplicationManager.getApplication().assertReadAccessAllowed();
    Instruction instruction = getControlFlowInstruction(myReference);
    // A reference that the flow does not contain keeps its declared type.
    if (instruction == null) return myDeclaredType;
    JSType result = getTypeAtFlowNode(instruction);
    // If the reference is itself being grown, as `a` in `a.push(x)`, it gets the declared type
    // rather than the evolving type. Otherwise the evolving marker is cleared. An array whose
    // element type is still never, such as `let a = []` with nothing pushed, falls back to the
    // declared type.
    JSType type = isEvolvingArrayType(result) && isEvolvingArrayOperationTarget(myReference)
                  ? myDeclaredType
                  : finalizeEvolvingArrayType(result);
    return type;
  }

  @Nullable
  public Instruction getControlFlowInstruction(@NotNull PsiElement context) {
    // A class that is nearer than any execution scope gives null in getControlFlowScope, so a
    // reference directly in a class body gets no flow.
    JSElement executionScope = (JSElement)PsiTreeUtil.getParentOfType(context, JSExecutionScope.class, JSClass.class);
    ControlFlow flow = getControlFlowScope(executionScope);
    if (flow == null) return null;
    final Instruction[] instructions = flow.getInstructions();
    int indexOfElement = ControlFlowUtil.findInstructionNumberByElement(instructions, context);
    // The element is missing from the flow. A debug line is logged with its line number, or -1
    // without a document, and null makes the caller use the declared type.
    if (indexOfElement == -1) {
      Document document = PsiDocumentManager.getInstance(context.getProject()).getDocument(context.getContainingFile());
      int number = document == null ? -1 : document.getLineNumber(context.getNode().getStartOffset());
      LOGGER.debug("Control flow must contain all semantic elements for correct type inference, line " + number + ", class " + context.getClass());
      return null;
    }
    return instructions[indexOfElement];
  }

  @Nullable
  public ControlFlow getControlFlowScope(JSElement executionScope) {
    if (executionScope == null || executionScope instanceof JSClass) return null;
    JSControlFlowService cfService = JSControlFlowService.getService(myReference.getProject());
    return cfService.getControlFlow(executionScope);
  }

  @NotNull
  private JSType getTypeAtFlowNode(@NotNull Instruction currentInstruction) {
    // Lets a long backward walk be cancelled.
    ProgressManager.checkCanceled();

    // Loop junctions skip the memo here because getTypeAtLoop reads and writes its own cache entry
    // and must also check the loop stack.
    if (currentInstruction instanceof JSLoopJunctionInstruction) {
      JSType type = getTypeAtLoop((JSLoopJunctionInstruction)currentInstruction);
      return type;
    }

    JSType type = myCalculatedTypes.get(currentInstruction);

    if (type != null) {
      return type;
    }

    type = getTypeAtFlowNodeImpl(currentInstruction);
    myCalculatedTypes.put(currentInstruction, type);
    return type;
  }

  @SuppressWarnings({"ConstantConditions", "ReferenceEquality"})
  @NotNull
  private JSType getTypeAtFlowNodeImpl(@NotNull Instruction currentInstruction) {
    Collection<Instruction> prevInstructions;
    // Guards one linear walk against a cycle of single predecessors. A revisit yields the declared
    // type.
    Set<Instruction> visitedInstructions = ContainerUtil.newHashSet();
    while (currentInstruction != null) {
      if (!visitedInstructions.add(currentInstruction)) return myDeclaredType;
      // The walk reached the start of its flow. For files, modules, non-expression functions and
      // qualified references it stops with the declared type. Otherwise it resumes in the flow of
      // the enclosing scope.
      if (currentInstruction instanceof JSEntryPointInstruction) {
        PsiElement scope = ((JSEntryPointInstruction)currentInstruction).getScope();
        /** check for local variable, check for qualified value  **/
        boolean isReferenceExpression = myReference instanceof JSReferenceExpression;
        if (isFinalScope(scope) ||
            (isReferenceExpression ? ((JSReferenceExpression)myReference).getQualifier() != null : myReference instanceof JSThisExpression)) {
          return myDeclaredType;
        }
        return getTypeAtParentScope(scope);
      }

      // A null result means the write does not concern this reference, so the walk continues.
      if (currentInstruction instanceof JSReadWriteInstruction) {
        JSType assignmentType = getTypeAtFlowAssignment(currentInstruction);
        if (assignmentType != null) {
          return assignmentType;
        }
      }

      // Array mutations matter only when auto array types are on.
      if (currentInstruction instanceof JSModificationInstruction && myUseAutoArrayType) {
        JSType result = getTypeAtFlowArrayMutation((JSModificationInstruction)currentInstruction);
        if (result != null) {
          return result;
        }
      }

      if (currentInstruction instanceof JSCaseBlockInstruction) {
        return getTypeAtCaseBlock((JSCaseBlockInstruction)currentInstruction);
      }

      if (currentInstruction instanceof JSConditionInstruction) {
        return getTypeAtFlowCondition((JSConditionInstruction)currentInstruction);
      }

      if (currentInstruction instanceof JSLoopJunctionInstruction) {
        return getTypeAtLoop((JSLoopJunctionInstruction)currentInstruction);
      }

      // Zero predecessors end at the declared type. Several predecessors are merged through
      // getPrevFlowType. A single predecessor is followed in this loop, without recursion and
      // without caching the intermediate steps.
      prevInstructions = currentInstruction.allPred();
      int size = prevInstructions.size();
      if (size == 0) {
        return myDeclaredType;
      }
      if (size > 1) {
        return getPrevFlowType(currentInstruction);
      }

      currentInstruction = ContainerUtil.getFirstItem(prevInstructions);
    }
    return myDeclaredType;
  }

  /**
   * Function expressions and other nested scopes are not final, so narrowing from the enclosing
   * flow reaches into them through getTypeAtParentScope.
   */
  protected boolean isFinalScope(@NotNull PsiElement scope) {
    return scope instanceof JSFile ||
           scope instanceof TypeScriptModule ||
           ES6PsiUtil.isEmbeddedModule(scope) || scope instanceof JSFunction && !(scope instanceof JSFunctionExpression);
  }

  @NotNull
  private JSType getTypeAtLoop(@NotNull JSLoopJunctionInstruction instruction) {
    JSType cache = myCalculatedTypes.get(instruction);
    if (!myLoopStack.contains(instruction) && cache == null) {
      myLoopStack.push(instruction);

      JSType result = getRegularPredTypes(instruction.getRegularPred());

      if (result != myDeclaredType) {
        myCalculatedTypes.put(instruction, result);

        Collection<Instruction> jumps = instruction.getJumpPred();
        if (!jumps.isEmpty()) {
          Collection<JSType> result2 = ContainerUtil.newLinkedHashSet();

          result2.add(result);
          result2.addAll(getPrevFlowTypeForInstructions(jumps));
          result = getCommonTypeForPred(result2);
        }
      }

      myLoopStack.pop();
      myCalculatedTypes.put(instruction, result);

      return result;
    }
    // Re-entry while the junction is still on the stack, or a later call, returns the cached type,
    // or the declared type if nothing is cached.
    return cache == null ? myDeclaredType : cache;
  }

  @NotNull
  private JSType getRegularPredTypes(@NotNull Collection<Instruction> regularPreds) {
    if (regularPreds.size() > 0) {
      return getCommonTypeForPred(getPrevFlowTypeForInstructions(regularPreds));
    }

    return myDeclaredType;
  }

  @SuppressWarnings("ConstantConditions")
  @Nullable
  private JSType getTypeAtFlowAssignment(@NotNull Instruction currentInstruction) {
    JSReadWriteInstruction readWriteInstruction = (JSReadWriteInstruction)currentInstruction;
    ReadWriteAccessDetector.Access access = readWriteInstruction.getAccess();
    if (access == ReadWriteAccessDetector.Access.Write || access == ReadWriteAccessDetector.Access.ReadWrite) {
      PsiElement element = currentInstruction.getElement();
      JSElement referenceExpressionCandidate = getAssignTarget(element);

      // Parameters and elements that are not definitions have no target, so the instruction is
      // passed over.
      if (referenceExpressionCandidate == null) {
        return null;
      }

      if (isMatchingReference(myReference, referenceExpressionCandidate)) {
        if (access == ReadWriteAccessDetector.Access.ReadWrite) {
          JSType prevType = getPrevFlowType(currentInstruction);
          return getBaseTypeOfLiteralType(prevType);
        }

        if (myUseAutoArrayType) {
          JSExpression initializer = getInitializerExpression(element);
          // Any variable declaration, or an assignment of `[]`, starts a fresh evolving array with
          // element type never.
          if (element instanceof JSVariable || isEmptyArrayExpression(initializer)) {
            return getEvolvingArrayType(new TypeScriptNeverJSTypeImpl(mySource));
          }

          if (initializer != null) {
            JSType initializerType = getInitializerType(element);
            if (initializerType != null) {
              JSType typeToUse = getBaseTypeOfLiteralType(initializerType);
              // An initializer type not assignable to the declared type is replaced by the plain
              // named type Array.
              return TypeScriptTypeRelations.isTypeAssignableTo(typeToUse, myDeclaredType, myProcessingContext) ? typeToUse
                                                                                                                : JSNamedType.createType(
                                                                                                                  "Array", mySource,
                                                                                                                  JSContext.INSTANCE);
            }
          }
        }

        // Field variables never take their initializer's type here.
        if (myUseAutoVariableType && !(element instanceof JSFieldVariable)) {
          JSType initializerType = getInitializerType(element);
          if (initializerType != null) {
            return getBaseTypeOfLiteralType(initializerType);
          }
        }
        if (myDeclaredType instanceof JSUnionType) {
          // otherwise filter
          JSType initializerType = getInitializerType(element);
          if (initializerType != null) {
            return getAssignmentReducedType((JSUnionType)myDeclaredType, initializerType);
          }
        }
        return myDeclaredType;
      }
      else if (containsMatchingReference(myReference, element)) {
        return myDeclaredType;
      }
    }
    return null;
  }

  /**
   * Performs assignment-based type reduction for union type and assignment type. If assignment type is not subset of union type, current
   * union type is kept.
   */
  @NotNull
  protected JSType getAssignmentReducedType(@NotNull JSUnionType currentType, @NotNull JSType assignmentType) {
    // exactType is computed before the checks below, but only the filter uses it. The never and
    // any checks look at the assignment type itself. The filter keeps the union members that the
    // exact assigned type may be assignable to. If no member survives and the filter yields never,
    // the whole union is kept instead.
    if (currentType.isEquivalentTo(assignmentType, myProcessingContext, true)) {
      return currentType;
    }

    JSType exactType = getExactType(assignmentType);
    if (assignmentType instanceof TypeScriptNeverJSTypeImpl) {
      return assignmentType;
    }
    if (assignmentType instanceof JSAnyType) {
      return currentType;
    }

    final JSType filteredType = TypeScriptTypeRelations.filterType(
      currentType,
      el -> TypeScriptTypeRelations.typeMaybeAssignableTo(exactType, el, myProcessingContext),
      myReference
    );

    return filteredType instanceof TypeScriptNeverJSTypeImpl ? currentType : filteredType;
  }

  @SuppressWarnings("unchecked")
  @NotNull
  protected JSType getTypeAtParentScope(@NotNull PsiElement scope) {
    // Collects the scope and each of its ancestors up to the nearest control-flow scope, and gives
    // up on reaching a class. In that outer flow it resumes from the first collected element that
    // has an instruction, checking innermost first, so the nearest enclosing statement or
    // expression wins.
    PsiElement parent = scope.getParent();
    ArrayList<PsiElement> candidateParents = ContainerUtil.newArrayList(scope);
    JSElement cfScope = null;
    while (parent != null) {
      if (parent instanceof JSClass) {
        return myDeclaredType;
      }

      if (parent instanceof JSElement && JSControlFlowService.isControlFlowScope(parent)) {
        cfScope = (JSElement)parent;
        break;
      }

      candidateParents.add(parent);
      parent = parent.getParent();
    }

    if (cfScope == null) return myDeclaredType;

    ControlFlow scopeFlow = getControlFlowScope(cfScope);
    if (scopeFlow == null) return myDeclaredType;

    Instruction[] instructions = scopeFlow.getInstructions();
    for (PsiElement candidateScope : candidateParents) {
      int numberByElement = ControlFlowUtil.findInstructionNumberByElement(instructions, candidateScope);
      if (numberByElement != -1) {
        return getTypeAtFlowNode(instructions[numberByElement]);
      }
    }
    return myDeclaredType;
  }

  @Nullable
  private JSType getTypeAtFlowArrayMutation(@NotNull JSModificationInstruction instruction) {
    // Applies only when the mutated expression matches this reference. The element type grows only
    // if the previous type is an evolving array. Any other previous type is returned unchanged,
    // which still ends the caller's walk.
    JSExpression expression = instruction.getExpression();
    JSExpression target = getReferenceCandidate(expression);
    if (!isMatchingReference(myReference, target)) return null;

    JSType prevType = getPrevFlowType(instruction);
    if (prevType instanceof JSArrayTypeImpl && isEvolvingArrayType(prevType)) {
      JSArrayTypeImpl arrayType = (JSArrayTypeImpl)prevType;
      PsiElement element = instruction.getElement();
      JSType startType = arrayType.getType();

      // Example: on an evolving never[], `a.push(1, "s")` folds each argument's base type into the
      // element type one after another. If no argument changes it, the same array object is
      // returned.
      if (element instanceof JSCallExpression) {
        JSExpression[] arguments = ((JSCallExpression)element).getArguments();
        if (arguments.length > 0) {
          JSType currentType = startType;
          for (JSExpression argument : arguments) {
            currentType = addEvolvingArrayElementType(currentType, argument);
          }
          return currentType == startType ? arrayType : getEvolvingArrayType(currentType);
        }
      }
      else if(element instanceof JSAssignmentExpression) {
        JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)element).getDefinitionExpression();
        if(definitionExpression != null) {
          JSExpression elExpression = definitionExpression.getExpression();
          if (elExpression instanceof JSIndexedPropertyAccessExpression) {
            JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)elExpression).getIndexExpression();
            // An indexed write adds the assigned value's type only when the index is number-like,
            // such as `a[i] = v` with a numeric `i`.
            if (isIndexExpressionNumberLike(indexExpression)) {
              JSExpression initializer = definitionExpression.getInitializer();
              JSType type = addEvolvingArrayElementType(startType, initializer);
              return type == startType ? arrayType : getEvolvingArrayType(type);
            }
          }
        }
      }

      return prevType;
    }

    return prevType;
  }

  private static boolean isIndexExpressionNumberLike(@Nullable JSExpression indexExpression) {
    if (indexExpression == null) return false;

    // A null index, or an index whose exact type is not JSNumberType, is not number-like.
    JSType type = getExpressionTypeForTypeGuard(indexExpression);
    JSType exactType = getExactType(type);
    return exactType instanceof JSNumberType;
  }

  /**
   * A missing expression or an unknown type returns the input object itself. Callers rely on this
   * identity to detect that nothing changed.
   */
  private JSType addEvolvingArrayElementType(@NotNull JSType currentParameter, @Nullable JSExpression newParameterType) {
    if (newParameterType == null) {
      return currentParameter;
    }
    JSType type = getExpressionTypeForTypeGuard(newParameterType);
    if (type == null) return currentParameter;
    JSType baseType = getBaseTypeOfLiteralType(type);
    return getUnionType(currentParameter, baseType);
  }

  @NotNull
  private JSType getTypeAtCaseBlock(@NotNull JSCaseBlockInstruction instruction) {
    JSType prevType = getPrevFlowType(instruction);
    JSCaseBlockInstruction startBlock = instruction.getStartBlock();
    JSSwitchStatement statement = instruction.getSwitchStatement();
    if (statement == null) {
      return prevType;
    }

    return getTypeAtSwitchClause(getExactType(prevType), statement, startBlock.getIndex(), instruction.getIndex());
  }

  @NotNull
  private JSType getTypeAtFlowCondition(@NotNull JSConditionInstruction instruction) {
    JSType prevType = getPrevFlowType(instruction);
    if (prevType instanceof TypeScriptNeverJSTypeImpl) return prevType;

    boolean assumeTrue = instruction.getValue();
    PsiElement element = instruction.getElement();
    if (element instanceof JSExpression) {
      JSType narrowType = narrowType(prevType, (JSExpression)element, assumeTrue);

      return narrowType != prevType ? narrowType : prevType;
    }

    return prevType;
  }

  @NotNull
  private JSType getPrevFlowType(@NotNull Instruction instruction) {
    Collection<Instruction> instructions = instruction.allPred();
    int size = instructions.size();
    if (size == 0) {
      return myDeclaredType;
    }
    else if (size == 1) {
      return getTypeAtFlowNode(instructions.iterator().next());
    }

    Collection<JSType> result = getPrevFlowTypeForInstructions(instructions);

    return getCommonTypeForPred(result);
  }

  @NotNull
  private JSType getCommonTypeForPred(@NotNull Collection<JSType> result) {
    if (result.size() == 0 || result.size() == 1) return ContainerUtil.getFirstItem(result, myDeclaredType);

    return getUnionOrEvolvingArrayType(result, mySource);
  }

  @NotNull
  private Collection<JSType> getPrevFlowTypeForInstructions(@NotNull Collection<Instruction> instructions) {
    LinkedHashSet<JSType> result = ContainerUtil.newLinkedHashSet();
    for (final Instruction prevInstructions : instructions) {
      JSType currentType = getTypeAtFlowNode(prevInstructions);
      if (currentType == myDeclaredType) {
        return Collections.singleton(myDeclaredType);
      }
      result.add(currentType);
    }
    return result;
  }

  @SuppressWarnings("ConstantConditions")
  @Contract("null -> null")
  private static JSElement getAssignTarget(@Nullable PsiElement element) {
    if (element instanceof JSAssignmentExpression) {
      element = ((JSAssignmentExpression)element).getDefinitionExpression();
    }
    if (element instanceof JSDefinitionExpression) {
      return ((JSDefinitionExpression)element).getExpression();
    }
    else if (element instanceof JSParameter) {
      return null;
    }
    else if (element instanceof JSVariable) {
      return (JSVariable)element;
    }
    return null;
  }

  @Nullable
  private static JSType getInitializerType(@Nullable PsiElement element) {
    JSExpression expression = getInitializerExpression(element);
    return expression == null ? null : getExpressionTypeForTypeGuard(expression);
  }
  @Nullable
  private static JSExpression getInitializerExpression(@Nullable PsiElement element) {
    if (element instanceof JSAssignmentExpression) {
      element = ((JSAssignmentExpression)element).getDefinitionExpression();
    }
    if (element instanceof JSInitializerOwner) {
      return ((JSInitializerOwner)element).getInitializer();
    }
    return null;
  }

  @NotNull
  private JSType getUnionOrEvolvingArrayType(@NotNull Collection<JSType> types, @NotNull JSTypeSource source) {
    boolean allEvolving = true;
    boolean hasEvolving = false;

    for (JSType type : types) {
      boolean isEvolving = isEvolvingArrayType(type);
      allEvolving &= isEvolving;
      hasEvolving |= isEvolving;
    }

    if (allEvolving) {
      // if all evolving merge
      return mergeEvolvingArrays(types, source);
    }

    if (hasEvolving) {
      types = types.stream().map(el -> finalizeEvolvingArrayType(el)).collect(Collectors.toList());
    }

    return TypeScriptTypeRelations.getUnionType(types, source);
  }

  private JSType mergeEvolvingArrays(@NotNull Collection<JSType> types, @NotNull JSTypeSource source) {
    // Example: evolving never[] and number[] merge into a new evolving array whose element type is
    // the union of never and number. Types that are not JSArrayTypeImpl are skipped.
    List<JSType> nestedTypes = types.stream()
      .filter(el -> el instanceof JSArrayTypeImpl)
      .map(el -> ((JSArrayTypeImpl)el).getType())
      .collect(Collectors.toList());

    JSType unionType = TypeScriptTypeRelations.getUnionType(nestedTypes, source);
    return getEvolvingArrayType(unionType);
  }

  private static boolean isEvolvingArrayType(@NotNull JSType arrayType) {
    return arrayType.getUserData(EVOLVING_ARRAY) != null;
  }

  @NotNull
  private JSType getEvolvingArrayType(@NotNull JSType parameterType) {
    JSArrayTypeImpl type = new JSArrayTypeImpl(parameterType, mySource);
    type.putUserData(EVOLVING_ARRAY, true);
    return type;
  }

  @Override
  protected boolean strictNullChecks() {
    return myStrictNullCheck;
  }

  @NotNull
  private JSType finalizeEvolvingArrayType(@NotNull JSType arrayType) {
    if (arrayType instanceof JSArrayTypeImpl) {
      JSType type = ((JSArrayTypeImpl)arrayType).getType();
      if (type instanceof TypeScriptNeverJSTypeImpl) {
        return myDeclaredType;
      }
      arrayType.putUserData(EVOLVING_ARRAY, null);
    }
    return arrayType;
  }
}
