/*
 * Works out the narrowed type of one JavaScript or TypeScript reference by walking its control
 * flow graph backward from the instruction for that reference. getNarrowedTypeImpl finds the flow
 * of the nearest execution scope, locates the reference's instruction and asks getTypeAtFlowNode
 * for its type. That method memoizes per instruction and dispatches on the instruction kind: entry
 * points defer to the enclosing flow, writes give assignment types, array mutations grow
 * "evolving" array types, conditions and switch cases narrow the incoming type, and joins and
 * loops merge predecessor types. All walks share the memo map, the loop stack, the depth counter
 * and the set that marks array types as still evolving. Evolving arrays are finalized only when
 * the result is returned.
 */
package com.intellij.lang.javascript.psi.types.guard;

import com.intellij.codeInsight.controlflow.ControlFlowUtil;
import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.controlflow.JSControlFlowService;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCaseBlockInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSConditionInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSEntryPointInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSInstructionWithReachability;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSLoopJunctionInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSModificationInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSReadWriteInstruction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSControlFlowTypeGuard extends JSTypeGuardChecker {
  private static final Logger LOGGER = Logger.getInstance(JSControlFlowTypeGuard.class);
  /**
   * Cap on nested getPrevFlowType calls; once more than 300 are active, the declared type is
   * returned instead of walking further back.
   */
  private static final int CF_DEPTH_LIMIT = 300;

  private final boolean myUseAutoVariableType;
  private final boolean myUseAutoArrayType;
  private final boolean myStrictNullCheck;
  /**
   * Nearest enclosing execution scope of the reference, or null when a class is met first; null
   * disables narrowing.
   */
  @Nullable private final JSElement myStartControlFlowScope;
  /**
   * When true, any call instruction on the backward path ends the walk with the prior type
   * stripped of inferred decorators, because a call may change the symbol.
   */
  private final boolean myResetDecoratorsOnAnyCall;
  /**
   * Current nesting depth of getPrevFlowType, compared against CF_DEPTH_LIMIT.
   */
  private final AtomicInteger myDepth = new AtomicInteger();
  /**
   * Loop junctions whose type is being computed; reaching one again while it is on this stack
   * breaks the cycle instead of recursing.
   */
  private final ArrayDeque<Instruction> myLoopStack = new ArrayDeque<>();

  /**
   * Array types created by getEvolvingArrayType; being in this set, not the array's structure, is
   * what marks an array type as still evolving.
   */
  private final Set<JSType> myEvolvingArrays = ContainerUtil.newTroveSet();

  public JSControlFlowTypeGuard(@NotNull JSReferenceExpression reference,
                                @Nullable JSType declaredType,
                                @Nullable PsiElement resolveResult,
                                boolean useAutoVariableType) {
    this(reference, declaredType, resolveResult, false, useAutoVariableType, false);
  }

  protected JSControlFlowTypeGuard(@NotNull JSReferenceExpression reference,
                                   @Nullable JSType declaredType,
                                   @Nullable PsiElement resolveResult,
                                   boolean useAutoArrayType,
                                   boolean useAutoVariableType,
                                   boolean strictNullCheck) {
    super(reference, declaredType, resolveResult, useAutoVariableType);
    myUseAutoArrayType = useAutoArrayType;
    myUseAutoVariableType = useAutoVariableType;
    myStrictNullCheck = strictNullCheck;
    myStartControlFlowScope = getStartControlFlowScope(reference);
    // Must run after myStartControlFlowScope is assigned, since it compares that scope with the
    // variable's own scope.
    myResetDecoratorsOnAnyCall =
      shouldResetDecoratorsOnAssignments(resolveResult, myStartControlFlowScope, reference, myTopReferenceName);
  }

  /**
   * Returns false only for a const non-field variable, or for an unqualified reference to a local
   * symbol declared in the same start scope whose name is neither declared nor assigned in any
   * nested scope; every other case returns true.
   */
  private static boolean shouldResetDecoratorsOnAssignments(@Nullable PsiElement resolveResult,
                                                            @Nullable PsiElement startControlFlowScope,
                                                            @NotNull JSReferenceExpression reference,
                                                            @NotNull String topName) {
    if (!(resolveResult instanceof JSVariable)) return true;
    if (((JSVariable)resolveResult).isConst() && !(resolveResult instanceof JSField)) return false;
    if (reference.getQualifier() == null && isLocalSymbol((JSVariable)resolveResult)) {
      ASTNode node = startControlFlowScope == null ? null : startControlFlowScope.getNode();
      if (!(node instanceof CompositeElement)) return true;

      // If the variable lives in a different execution scope than the reference, nested code
      // elsewhere could write it, so resetting stays on.
      JSElement variableDefaultScope = getStartControlFlowScope(resolveResult);
      if (variableDefaultScope != startControlFlowScope) return true;
      return JSTreeUtil.hasDeclarationOrAssignmentInNestedScopes((CompositeElement)node, topName);
    }

    return true;
  }

  /**
   * Counts real local variables and also any variable in a file with ES6 or CommonJS module
   * status; other top-level variables are not counted.
   */
  private static boolean isLocalSymbol(@NotNull JSVariable resolveResult) {
    if (resolveResult.isLocal()) return true;
    PsiFile containingFile = resolveResult.getContainingFile();
    if (containingFile instanceof JSFile) {
      final JSFile.ModuleStatus status = ((JSFile)containingFile).getModuleStatus();
      return status == JSFile.ModuleStatus.ES6 || status == JSFile.ModuleStatus.COMMONJS;
    }
    return false;
  }

  /**
   * True for the array in an indexed write such as a[i] = v, and for a in a.push, a.unshift or
   * a.length when that member access is not itself further qualified (a.push.call gives false).
   */
  public static boolean isEvolvingArrayOperationTarget(@NotNull JSExpression expression) {
    PsiElement parent = expression.getParent();
    if (parent instanceof JSIndexedPropertyAccessExpression &&
        parent.getParent() instanceof JSDefinitionExpression) {
      return true;
    }

    if (expression instanceof JSReferenceExpression &&
        parent instanceof JSReferenceExpression) {
      JSReferenceExpression parentExpression = (JSReferenceExpression)parent;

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
    return expression instanceof JSArrayLiteralExpression &&
           ((JSArrayLiteralExpression)expression).isEmpty();
  }

  /**
   * True only when noImplicitAny is on, the variable is in the same file as the reference, is not
   * destructured, has no type annotation, is not exported and is not ambient; resolveResult is
   * expected to be a JSVariable once the first checks pass.
   */
  public static boolean useAutoTypes(@NotNull JSReferenceExpression reference,
                                     @NotNull PsiElement resolveResult,
                                     @Nullable TypeScriptConfig config) {
    if (config != null && config.noImplicitAny() &&
        reference.getContainingFile().equals(resolveResult.getContainingFile()) &&
        !(resolveResult.getParent() instanceof JSDestructuringContainer)) {

      final JSVariable result = (JSVariable)resolveResult;

      if (result.getTypeElement() != null) return false;

      final JSAttributeList list = result.getAttributeList();
      if (list != null && list.hasModifier(JSAttributeList.ModifierType.EXPORT)) {
        return false;
      }

      return !TypeScriptPsiUtil.isAmbientDeclaration(resolveResult);
    }

    return false;
  }

  /**
   * Memo of computed types per instruction, shared by all recursive walks; loop junctions first
   * store a provisional type here and later the final one.
   */
  private final Map<Instruction, JSType> myCalculatedTypes = ContainerUtil.newHashMap();

  @Override
  @NotNull
  protected final JSType getNarrowedTypeImpl() {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    JSControlFlowService.JSControlFlow flow = getStartControlFlow();
    if (flow == null) return myDeclaredType;

    Instruction instruction = getControlFlowInstruction(flow, myReference);
    if (instruction == null) return myDeclaredType;

    JSType result = getTypeAtFlowNode(flow, instruction);

    // A still-evolving result is not exposed when the reference itself is being mutated (the a in
    // a.push(1)); the declared type is used then. Otherwise the array is finalized, so a
    // never-element array falls back to the declared type.
    JSType type = isEvolvingArrayType(result) && isEvolvingArrayOperationTarget(myReference) ? myDeclaredType
                                                                                             : finalizeEvolvingArrayType(result);
    return type;
  }

  @Nullable
  public Instruction getControlFlowInstruction(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull PsiElement context) {
    Instruction[] instructions = flow.getInstructions();
    int indexOfElement = ControlFlowUtil.findInstructionNumberByElement(instructions, context);
    if (indexOfElement == -1) {
      Document document = PsiDocumentManager.getInstance(context.getProject()).getDocument(context.getContainingFile());
      int number = document == null ? -1 : document.getLineNumber(context.getNode().getStartOffset());
      LOGGER.debug("Control flow must contain all semantic elements for correct type inference, line " + number + ", class " + context.getClass());
      return null;
    }
    return instructions[indexOfElement];
  }

  @Nullable
  private JSControlFlowService.JSControlFlow getStartControlFlow() {
    return getControlFlowScope(myStartControlFlowScope);
  }

  @Nullable
  private static JSElement getStartControlFlowScope(@NotNull PsiElement context) {
    JSElement result = (JSElement)PsiTreeUtil.getContextOfType(context,
                                                               JSExecutionScope.class, JSClass.class);
    return result instanceof JSClass ? null : result;
  }

  @Nullable
  public JSControlFlowService.JSControlFlow getControlFlowScope(@Nullable JSElement executionScope) {
    if (executionScope == null || executionScope instanceof JSClass) {
      return null;
    }
    return JSControlFlowService.getService(myReference.getProject()).getControlFlow(executionScope);
  }

  @NotNull
  private JSType getTypeAtFlowNode(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull Instruction currentInstruction) {
    ProgressManager.checkCanceled();

    if (currentInstruction instanceof JSLoopJunctionInstruction) {
      return getTypeAtLoop(flow, (JSLoopJunctionInstruction)currentInstruction);
    }

    JSType value = myCalculatedTypes.get(currentInstruction);
    if (value != null) return value;

    value = getTypeAtFlowNodeImpl(flow, currentInstruction);
    myCalculatedTypes.put(currentInstruction, value);

    return value;
  }

  @NotNull
  private JSType getTypeAtFlowNodeImpl(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull Instruction currentInstruction) {
    // Guards the backward walk along single-predecessor chains against cycles; meeting an
    // instruction a second time yields the declared type.
    Set<Instruction> visitedInstructions = ContainerUtil.newHashSet();

    while (currentInstruction != null) {
      if (visitedInstructions.add(currentInstruction)) {

        // Reaching the flow's entry means nothing in this scope set the type.
        if (currentInstruction instanceof JSEntryPointInstruction) {
          PsiElement scope = ((JSEntryPointInstruction)currentInstruction).getScope();

          // nested scopes take the type from the enclosing flow for unqualified references and non-"this" expressions
          if (!isFinalScope(scope)) {
            boolean isReferenceExpression = myReference instanceof JSReferenceExpression;
            if (isReferenceExpression && ((JSReferenceExpression)myReference).getQualifier() == null ||
                !isReferenceExpression && !(myReference instanceof JSThisExpression)) {
              // The type is taken from where the nested scope appears in the parent flow, and
              // inferred decorators are dropped from it.
              return TypeScriptTypeRelations.removeInferredDecorators(getTypeAtParentScope(scope));
            }
          }
          break;
        }

        if (currentInstruction instanceof JSReadWriteInstruction) {
          // With resetting on, a call ends the walk: the type before the call is kept but loses
          // facts such as inferred not-null.
          if (myResetDecoratorsOnAnyCall && ((JSReadWriteInstruction)currentInstruction).isCall()) {
            return TypeScriptTypeRelations.removeInferredDecorators(getPrevFlowType(flow, currentInstruction));
          }

          // Null means this write does not concern the reference, so the walk keeps going back.
          JSType assignmentType = getTypeAtFlowAssignment(flow, currentInstruction);
          if (assignmentType != null) return assignmentType;
        }

        // Array mutations only matter when automatic array types are enabled.
        if (currentInstruction instanceof JSModificationInstruction && myUseAutoArrayType) {
          JSType result = getTypeAtFlowArrayMutation(flow, (JSModificationInstruction)currentInstruction);
          if (result != null) return result;
        }

        if (currentInstruction instanceof JSCaseBlockInstruction) {
          return getTypeAtCaseBlock(flow, (JSCaseBlockInstruction)currentInstruction);
        }

        if (currentInstruction instanceof JSConditionInstruction) {
          return getTypeAtFlowCondition(flow, (JSConditionInstruction)currentInstruction);
        }

        if (currentInstruction instanceof JSLoopJunctionInstruction) {
          return getTypeAtLoop(flow, (JSLoopJunctionInstruction)currentInstruction);
        }

        // No predecessor gives the declared type; several predecessors are merged through
        // getPrevFlowType; exactly one continues the loop.
        Collection<Instruction> prevInstructions = currentInstruction.allPred();
        int size = prevInstructions.size();
        if (size == 0) break;
        if (size > 1) {
          return getPrevFlowType(flow, currentInstruction);
        }

        currentInstruction = ContainerUtil.getFirstItem(prevInstructions);
      }
      else {
        return myDeclaredType;
      }
    }

    return myDeclaredType;
  }

  /**
   * Files, TypeScript modules, embedded modules and function declarations (not function
   * expressions) are roots: their flow does not inherit types from an enclosing flow.
   */
  protected boolean isFinalScope(@NotNull PsiElement scope) {
    return scope instanceof JSFile ||
           scope instanceof TypeScriptModule ||
           ES6PsiUtil.isEmbeddedModule(scope) ||
           scope instanceof JSFunction && !(scope instanceof JSFunctionExpression);
  }

  @NotNull
  private JSType getTypeAtLoop(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull JSLoopJunctionInstruction instruction) {
    JSType value = myCalculatedTypes.get(instruction);
    if (!myLoopStack.contains(instruction) && value == null) {
      myLoopStack.push(instruction);

      JSType result = getRegularPredTypes(flow, instruction.getRegularPred());
      if (!isDeclaredType(result)) {
        myCalculatedTypes.put(instruction, result);

        Collection<Instruction> jumps = instruction.getJumpPred();
        if (!jumps.isEmpty()) {
          Collection<JSType> types = ContainerUtil.newLinkedHashSet();
          types.add(result);
          types.addAll(getPrevFlowTypeForInstructions(flow, jumps));
          result = getCommonTypeForPred(types);
        }
      }

      myLoopStack.pop();
      myCalculatedTypes.put(instruction, result);
      return result;
    }

    return value == null ? myDeclaredType : value;
  }

  @NotNull
  private JSType getRegularPredTypes(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull Collection<Instruction> regularPreds) {
    return regularPreds.size() > 0
           ? getCommonTypeForPred(getPrevFlowTypeForInstructions(flow, regularPreds))
           : myDeclaredType;
  }

  @Nullable
  private JSType getTypeAtFlowAssignment(@NotNull JSControlFlowService.JSControlFlow flow,
                                         @NotNull Instruction currentInstruction) {
    final JSReadWriteInstruction readWriteInstruction = (JSReadWriteInstruction)currentInstruction;
    ReadWriteAccessDetector.Access access = readWriteInstruction.getAccess();

    if (!(access == ReadWriteAccessDetector.Access.Write || access == ReadWriteAccessDetector.Access.ReadWrite)) {
      return null;
    }

    PsiElement element = currentInstruction.getElement();
    JSElement referenceExpressionCandidate = getAssignTarget(element);
    if (referenceExpressionCandidate == null) {
      return null;
    }

    if (isMatchingReference(myReference, referenceExpressionCandidate)) {
      // For compound updates such as x += 1 or x++, the type flowing in is reduced with
      // getBaseTypeOfLiteralType.
      if (access == ReadWriteAccessDetector.Access.ReadWrite) {
        final JSType prevType = getPrevFlowType(flow, currentInstruction);
        return getBaseTypeOfLiteralType(prevType);
      }
      // Any variable declaration, whatever its initializer, and any assignment of [] starts a new
      // evolving array with element type never. Other initializers give their base type if it fits
      // the declared type, else plain Array.
      if (myUseAutoArrayType) {
        JSExpression initializer = getInitializerExpression(element);
        if ((element instanceof JSVariable) || isEmptyArrayExpression(initializer)) {
          return getEvolvingArrayType(new TypeScriptNeverJSTypeImpl(mySource));
        }

        if (initializer != null) {
          final JSType initializerType = evaluateInitializerType(element);
          if (initializerType != null) {
            final JSType typeToUse = getBaseTypeOfLiteralType(initializerType);
            return TypeScriptTypeRelations.isTypeAssignableTo(typeToUse, myDeclaredType, myProcessingContext)
                   ? typeToUse
                   : JSNamedTypeFactory.createType("Array", mySource, JSContext.INSTANCE);
          }
        }
      }

      return wrapWithInitializerFacts(getAssignmentType(element), element);
    }
    else if (containsMatchingReference(myReference, element)) {
      return myDeclaredType;
    }

    return null;
  }

  @Nullable
  private JSType getAssignmentType(@NotNull final PsiElement element) {
    if (isAutoVariableType() && !(element instanceof JSFieldVariable)) {
      JSType initializerType = evaluateInitializerType(element);
      if (initializerType != null) return getBaseTypeOfLiteralType(initializerType);
    }

    if (myDeclaredType instanceof JSUnionType) {
      JSType initializerType = evaluateInitializerType(element);
      if (initializerType != null) {
        return getAssignmentReducedType((JSUnionType)myDeclaredType, initializerType);
      }
    }

    return myDeclaredType;
  }

  /**
   * Adds null and undefined facts from the initializer. An undefined initializer adds
   * INFERRED_UNDEFINED and null adds INFERRED_NULL; these are checked first so a null literal is
   * never marked not-null. Other literal, function, object, array or class initializers add
   * not-null and not-undefined. For literals, a primitive guard is preferred whenever
   * wrapAsPrimitiveGuard returns a different object.
   */
  private JSType wrapWithInitializerFacts(@Nullable JSType resultType, @Nullable PsiElement element) {
    if (resultType == null) return null;

    JSExpression initializer = getInitializerExpression(element);
    if (initializer == null) return resultType;

    if (JSSymbolUtil.isUndefinedExpression(initializer)) {
      return wrapWithDecorators(resultType, EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_UNDEFINED));
    }
    if (JSSymbolUtil.isNullLiteral(initializer)) {
      return wrapWithDecorators(resultType, EnumSet.of(JSDecoratedType.TypeDecoration.INFERRED_NULL));
    }

    if (isNonEmptyExpression(initializer)) {
      if (initializer instanceof JSLiteralExpression) {
        JSType primitiveCandidate = wrapAsPrimitiveGuard(resultType);
        if (primitiveCandidate != resultType) return primitiveCandidate;
      }

      return wrapWithDecorators(resultType, NOTNULL_NOTUNDEFINED);
    }

    return resultType;
  }

  /**
   * Expression kinds treated as giving a non-null, non-undefined value once the null and undefined
   * literals are excluded.
   */
  private static boolean isNonEmptyExpression(@Nullable JSExpression initializer) {
    return initializer instanceof JSLiteralExpression ||
           initializer instanceof JSFunctionExpression ||
           initializer instanceof JSObjectLiteralExpression ||
           initializer instanceof JSArrayLiteralExpression ||
           initializer instanceof JSClassExpression;
  }

  @NotNull
  protected JSType getAssignmentReducedType(@NotNull JSUnionType currentType, @NotNull JSType assignmentType) {
    if (TypeScriptTypeRelations.getCanonicalType(currentType)
      .isEquivalentTo(TypeScriptTypeRelations.getCanonicalType(assignmentType), myProcessingContext, true)) {
      return currentType;
    }

    if (assignmentType instanceof TypeScriptNeverJSTypeImpl) {
      return assignmentType;
    }

    if (assignmentType instanceof JSAnyType) {
      return currentType;
    }

    JSType resultType =
      TypeScriptTypeRelations.filterType(currentType,
                 candidateType -> TypeScriptTypeRelations.typeMaybeAssignableTo(assignmentType, candidateType, myProcessingContext), myReference);

    return resultType instanceof TypeScriptNeverJSTypeImpl ? currentType : resultType;
  }

  @NotNull
  protected JSType getTypeAtParentScope(@NotNull PsiElement scope) {
    PsiElement parent = scope.getParent();

    ArrayList<PsiElement> candidateParents = ContainerUtil.newArrayList(scope);
    JSElement cfScope = null;

    while (parent != null) {
      if (parent instanceof JSClass) return myDeclaredType;

      if (parent instanceof JSElement && JSControlFlowService.isControlFlowScope(parent)) {
        cfScope = (JSElement)parent;
        break;
      }

      candidateParents.add(parent);
      parent = parent.getParent();
    }

    if (cfScope == null) return myDeclaredType;
    JSControlFlowService.JSControlFlow flowScope = getControlFlowScope(cfScope);
    if (flowScope == null) return myDeclaredType;

    Instruction[] instructions = flowScope.getInstructions();
    for (PsiElement candidateScope : candidateParents) {
      int numberByElement = ControlFlowUtil.findInstructionNumberByElement(instructions, candidateScope);

      if (numberByElement != -1) {
        return getTypeAtFlowNode(flowScope, instructions[numberByElement]);
      }
    }

    return myDeclaredType;
  }

  @Nullable
  private JSType getTypeAtFlowArrayMutation(@NotNull JSControlFlowService.JSControlFlow flow,
                                            @NotNull JSModificationInstruction instruction) {
    JSExpression expression = instruction.getExpression();
    JSExpression toProcess = getExpressionForArrayMutation(expression);

    if (!isMatchingReference(myReference, getReferenceCandidate(toProcess))) return null;

    final JSType prevType = getPrevFlowType(flow, instruction);
    if (prevType instanceof JSArrayTypeImpl && isEvolvingArrayType(prevType)) {
      JSArrayTypeImpl arrayType = (JSArrayTypeImpl)prevType;
      PsiElement element = instruction.getElement();
      JSType startType = arrayType.getType();

      JSType currentType;
      if (element instanceof JSCallExpression) {
        JSExpression[] arguments = ((JSCallExpression)element).getArguments();
        if (arguments.length > 0) {
          currentType = startType;
          for (JSExpression argument : arguments) {
            currentType = addEvolvingArrayElementType(currentType, argument);
          }

          return currentType == startType ? arrayType : getEvolvingArrayType(currentType);
        }
      }
      else if (element instanceof JSAssignmentExpression) {
        final JSDefinitionExpression definitionExpression = ((JSAssignmentExpression)element).getDefinitionExpression();

        if (definitionExpression != null) {
          final JSExpression elExpression = definitionExpression.getExpression();
          if (elExpression instanceof JSIndexedPropertyAccessExpression) {
            final JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)elExpression).getIndexExpression();
            if (isIndexExpressionNumberLike(indexExpression)) {
              final JSExpression initializer = definitionExpression.getInitializer();
              currentType = addEvolvingArrayElementType(startType, initializer);
              return currentType == startType ? arrayType : getEvolvingArrayType(currentType);
            }
          }
        }
      }
    }

    return prevType;
  }

  @Nullable
  private static JSExpression getExpressionForArrayMutation(@NotNull JSExpression expression) {
    if (expression instanceof JSReferenceExpression) {
      return ((JSReferenceExpression)expression).getQualifier();
    }
    return null;
  }

  /**
   * Only an index typed as number counts, so a["k"] = v leaves the element type unchanged.
   */
  private boolean isIndexExpressionNumberLike(@Nullable JSExpression indexExpression) {
    if (indexExpression == null) return false;
    JSType type = getExpressionTypeForTypeGuard(indexExpression);
    return type instanceof JSNumberType;
  }

  /**
   * A missing expression or an expression with no computable type leaves the element type as it
   * is.
   */
  private JSType addEvolvingArrayElementType(@NotNull final JSType currentParameter,
                                             @Nullable final JSExpression newParameterType) {
    if (newParameterType == null) return currentParameter;

    JSType type = getExpressionTypeForTypeGuard(newParameterType);
    if (type == null) return currentParameter;

    type = getBaseTypeOfLiteralType(type);

    return getUnionTypeWithProcessingDecorators(currentParameter, type);
  }

  @NotNull
  private JSType getTypeAtCaseBlock(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull JSCaseBlockInstruction instruction) {
    final JSType prevType = getPrevFlowType(flow, instruction);

    JSCaseBlockInstruction startBlock = instruction.getStartBlock();

    JSSwitchStatement statement = instruction.getSwitchStatement();
    if (statement == null) return prevType;

    JSType result = getTypeAtSwitchClause(prevType, statement, startBlock.getIndex(), instruction.getIndex());

    return result;
  }

  @NotNull
  private JSType getTypeAtFlowCondition(@NotNull JSControlFlowService.JSControlFlow flow,
                                        @NotNull JSConditionInstruction instruction) {
    final JSType prevType = getPrevFlowType(flow, instruction);

    if (prevType instanceof TypeScriptNeverJSTypeImpl) return prevType;
    boolean assumeTrue = instruction.getValue();
    PsiElement element = instruction.getElement();

    if (element instanceof JSExpression) {
      final JSType narrowType = narrowType(prevType, (JSExpression)element, assumeTrue);

      return narrowType == prevType ? prevType : narrowType;
    }

    return prevType;
  }

  @NotNull
  private JSType getPrevFlowType(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull Instruction instruction) {
    int depth = myDepth.incrementAndGet();

    try {
      if (depth > CF_DEPTH_LIMIT) {
        return myDeclaredType;
      }

      Collection<Instruction> instructions = instruction.allPred();
      int size = instructions.size();

      if (size == 1) {
        return getTypeAtFlowNode(flow, instructions.iterator().next());
      }

      Collection<JSType> result = getPrevFlowTypeForInstructions(flow, instructions);
      return getCommonTypeForPred(result);
    }
    finally {
      myDepth.decrementAndGet();
    }
  }

  @NotNull
  private JSType getCommonTypeForPred(@NotNull Collection<JSType> result) {
    return result.size() == 0 || result.size() == 1
           ? ContainerUtil.getFirstItem(result, myDeclaredType)
           : getUnionOrEvolvingArrayType(result, mySource);
  }

  @NotNull
  private Collection<JSType> getPrevFlowTypeForInstructions(@NotNull JSControlFlowService.JSControlFlow flow,
                                                            @NotNull Collection<Instruction> instructions) {
    LinkedHashSet<JSType> result = ContainerUtil.newLinkedHashSet();
    boolean hasUnreachable = false;
    boolean autoTypeWasSkipped = false;
    for (Instruction prevInstructions : instructions) {

      boolean isUnreachable = isUnreachableInstruction(flow, prevInstructions);
      if (isUnreachable) {
        hasUnreachable = true;
        continue;
      }

      JSType currentType = getTypeAtFlowNode(flow, prevInstructions);
      if (isDeclaredType(currentType)) {
        if (isAutoVariableType() && myRealType == null) {
          autoTypeWasSkipped = true;
          continue;
        }

        return Collections.singleton(myDeclaredType);
      }

      result.add(currentType);
    }

    if (result.isEmpty() && (hasUnreachable || autoTypeWasSkipped)) {
      return Collections.singleton(myDeclaredType);
    }

    if (autoTypeWasSkipped) {
      // A skipped auto-typed path leaves facts from the other paths uncertain, so their inferred
      // decorators are removed.
      return result.stream().map(TypeScriptTypeRelations::removeInferredDecorators).collect(Collectors.toList());
    }

    return result;
  }

  /**
   * Compares object identity after unwrapping one decorator layer; an equal but distinct type
   * object does not count as the declared type.
   */
  private boolean isDeclaredType(@NotNull JSType type) {
    if (type instanceof JSDecoratedType) {
      type = ((JSDecoratedType)type).getOriginalType();
    }
    return myDeclaredType == type;
  }

  /**
   * Unreachable if the flow marks it so or if the instruction itself reports that it is not
   * reachable.
   */
  private static boolean isUnreachableInstruction(@NotNull JSControlFlowService.JSControlFlow flow, @NotNull Instruction prevInstructions) {
    return flow.isCFUnreachable(prevInstructions) ||
           prevInstructions instanceof JSInstructionWithReachability &&
           !((JSInstructionWithReachability)prevInstructions).isReachable();
  }

  @Contract("null -> null")
  private static JSElement getAssignTarget(@Nullable PsiElement element) {
    if (element instanceof JSAssignmentExpression) {
      element = ((JSAssignmentExpression)element).getDefinitionExpression();
    }
    if (element instanceof JSDefinitionExpression) {
      return ((JSDefinitionExpression)element).getExpression();
    }
    if (element instanceof JSParameter) {
      return null;
    }
    if (element instanceof JSVariable) {
      return (JSVariable)element;
    }
    if (element instanceof JSForInStatement) {
      return JSUtils.unparenthesize(((JSForInStatement)element).getVariableExpression());
    }
    return null;
  }

  @Nullable
  protected JSType evaluateInitializerType(@Nullable PsiElement element) {
    JSExpression expression = getInitializerExpression(element);
    if (expression == null && element instanceof JSForInStatement) {
      expression = ((JSForInStatement)element).getCollectionExpression();
      return JSTypeUtils.getIndexableComponentType(getExpressionTypeForTypeGuard(expression));
    }
    return expression == null ? null : getExpressionTypeForTypeGuard(expression);
  }

  @Nullable
  protected static JSExpression getInitializerExpression(@Nullable PsiElement element) {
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
      JSType type = mergeEvolvingArrays(types, source);
      return type;
    }

    if (hasEvolving) {
      types = types.stream().map(el -> finalizeEvolvingArrayType(el)).collect(Collectors.toList());
    }

    JSType unionTypeWithProcessingDecorators = getUnionTypeWithProcessingDecorators(types, source);

    return unionTypeWithProcessingDecorators;
  }

  private JSType mergeEvolvingArrays(@NotNull Collection<JSType> types, @NotNull JSTypeSource source) {
    // Takes the element type of each array; the caller has already ensured that every type is an
    // evolving array.
    List<JSType> nestedTypes = types.stream().filter(el -> el instanceof JSArrayTypeImpl).map(el -> ((JSArrayTypeImpl)el).getType())
      .collect(Collectors.toList());

    JSType unionType = getUnionTypeWithProcessingDecorators(nestedTypes, source);

    return getEvolvingArrayType(unionType);
  }

  private boolean isEvolvingArrayType(@NotNull JSType arrayType) {
    return myEvolvingArrays.contains(arrayType);
  }

  @NotNull
  private JSType getEvolvingArrayType(@NotNull JSType parameterType) {
    JSArrayTypeImpl type = new JSArrayTypeImpl(parameterType, mySource);
    myEvolvingArrays.add(type);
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
      else {
        myEvolvingArrays.remove(arrayType);
      }
    }
    return arrayType;
  }

  @Override
  protected boolean isAutoVariableType() {
    return myUseAutoVariableType;
  }
}
