/*
 * Builds an instruction graph for a JavaScript or TypeScript control-flow scope by walking its PSI
 * tree with a recursive visitor and appending instructions to one shared ControlFlowBuilder. The
 * visits record reads and writes of names, calls, condition outcomes, branch points, loop
 * junctions and try/catch/finally entry and exit markers. They link these through the builder's
 * current instruction, explicit edges and scope-keyed pending edges. Three pieces of shared state
 * carry context down the walk: a stack of true/false targets for short-circuit conditions, a deque
 * of enclosing try parts that route throw, return, break and continue through catch and finally,
 * and a map of break/continue targets per statement. buildControlFlow runs the walk and then
 * completes the graph, and doBuild asserts that every pushed context was removed again.
 */
package com.intellij.lang.javascript.psi.controlflow;

import com.intellij.codeInsight.controlflow.ControlFlow;
import com.intellij.codeInsight.controlflow.ControlFlowBuilder;
import com.intellij.codeInsight.controlflow.Instruction;
import com.intellij.codeInsight.controlflow.TransparentInstruction;
import com.intellij.codeInsight.controlflow.impl.DetachedInstructionImpl;
import com.intellij.codeInsight.controlflow.impl.InstructionImpl;
import com.intellij.codeInsight.controlflow.impl.TransparentInstructionImpl;
import com.intellij.codeInsight.highlighting.ReadWriteAccessDetector;
import com.intellij.lang.actionscript.psi.impl.ActionScriptVariableImpl;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBreakStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCaseClause;
import com.intellij.lang.javascript.psi.JSCatchBlock;
import com.intellij.lang.javascript.psi.JSConditionOwner;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSContinueStatement;
import com.intellij.lang.javascript.psi.JSControlFlowScope;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDoWhileStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSForStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSIfStatement;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLabeledStatement;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLocalVariable;
import com.intellij.lang.javascript.psi.JSLoopStatement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSSwitchStatement;
import com.intellij.lang.javascript.psi.JSThenableElement;
import com.intellij.lang.javascript.psi.JSThrowExpression;
import com.intellij.lang.javascript.psi.JSThrowStatement;
import com.intellij.lang.javascript.psi.JSTryStatement;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSWhileStatement;
import com.intellij.lang.javascript.psi.JSYieldExpression;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSArrayModificationInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSBranchInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCallInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCaseBlockEndInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCaseBlockInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCatchEntryInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSCloseInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSConditionInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSConditionInstruction.ConditionState;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSEntryPointInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSFinallyEndInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSFinallyEntryInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSIndexedModificationInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSLoopJunctionInstruction;
import com.intellij.lang.javascript.psi.controlflow.instruction.JSReadWriteInstruction;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunctionSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.impl.JSXXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.util.ExpressionUtil;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Stack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

import static com.intellij.lang.javascript.psi.controlflow.instruction.JSConditionInstruction.ConditionState.CONDITION_ALWAYS_FALSE;
import static com.intellij.lang.javascript.psi.controlflow.instruction.JSConditionInstruction.ConditionState.CONDITION_ALWAYS_TRUE;
import static com.intellij.lang.javascript.psi.controlflow.instruction.JSConditionInstruction.ConditionState.UNKNOWN;

/**
 * Each override either emits instructions itself or defers to the superclass, which visits child
 * elements. Bodies of nested function declarations, function expressions, classes and modules are
 * not entered, so each of them adds only its own node to this graph.
 */
public class JSControlFlowBuilder extends JSRecursiveElementVisitor {
  /**
   * Replaces the entry node with a JSEntryPointInstruction that carries the scope; the assert
   * rejects any start element that is not a JSControlFlowScope.
   */
  static class JSInnerControlFlowBuilder extends ControlFlowBuilder {
    @Override
    protected void addEntryPointNode(PsiElement startElement) {
      assert startElement instanceof JSControlFlowScope;
      JSEntryPointInstruction entryPointInstruction = new JSEntryPointInstruction(this, null, (JSControlFlowScope)startElement);
      addNodeAndCheckPending(entryPointInstruction);
    }
  }

  /**
   * Called around every condition walk so that nested logical operators and negations can read the
   * top entry to learn where each outcome must go; every push is paired with popConditionTargets.
   */
  private void pushConditionTargets(@NotNull Instruction trueTarget, @NotNull Instruction falseTarget) {
    myConditionTargets.push(new ConditionFlow(trueTarget, falseTarget));
  }

  /**
   * The assert catches an unbalanced pop; doBuild additionally asserts that the stack is empty
   * once the walk ends.
   */
  private void popConditionTargets() {
    assert !myConditionTargets.isEmpty();
    myConditionTargets.pop();
  }

  /**
   * Registers where a break or continue naming this statement must jump, keyed by the statement
   * element, so a second registration for the same element replaces the first. A null continue
   * instruction, as passed for switches and labeled non-loop statements, makes
   * visitJSContinueStatement ignore continues aimed here.
   */
  private void pushBreakContinueFlow(@NotNull PsiElement breakContinueTarget,
                                     @Nullable Instruction continueInstruction,
                                     @NotNull Instruction endInstruction) {
    myJumpTargets.put(breakContinueTarget, new BreakContinueFlow(continueInstruction, endInstruction));
  }

  /**
   * Must run once the statement has been walked, because doBuild asserts that the map is empty at
   * the end.
   */
  private void popBreakContinueFlow(@NotNull PsiElement breakContinueTarget) {
    myJumpTargets.remove(breakContinueTarget);
  }

  /**
   * Makes a non-sequential jump such as a loop back edge. It links the current instruction, if
   * there is one, to the target, lets pending edges resolve against the target, then ends the
   * straight-line flow so the next node added is not treated as following the jump.
   */
  private void jump(@NotNull Instruction toInstruction) {
    Instruction prev = myBuilder.prevInstruction;
    if (prev != null) {
      myBuilder.addEdge(prev, toInstruction);
    }
    myBuilder.checkPending(toInstruction);
    myBuilder.flowAbrupted();
  }

  /**
   * Starts a node for the list and then visits the parameters, whose names become write accesses
   * through visitJSVariable.
   */
  @Override
  public void visitJSParameterList(JSParameterList node) {
    myBuilder.startNode(node);
    super.visitJSParameterList(node);
  }

  /**
   * Only a node for the expression is added; the function's body is not visited, so its contents
   * do not enter this graph.
   */
  @Override
  public void visitJSFunctionExpression(@NotNull JSFunctionExpression node) {
    myBuilder.startNode(node);
  }

  /**
   * Signatures are handled like function declarations, as one instruction hanging off the entry
   * point.
   */
  @Override
  public void visitTypeScriptFunctionSignature(TypeScriptFunctionSignature functionSignature) {
    visitJSFunctionDeclaration(functionSignature);
  }

  /**
   * The instruction is appended directly and linked from the first instruction, the entry point,
   * instead of from the current instruction, so the declaration is reachable from the start
   * wherever it appears; prevInstruction is left unchanged and the body is not visited.
   */
  @Override
  public void visitJSFunctionDeclaration(@NotNull JSFunction node) {
    InstructionImpl functionDeclaration = new InstructionImpl(myBuilder, node);
    myBuilder.instructions.add(functionDeclaration);
    myBuilder.addEdge(myBuilder.instructions.get(0), functionDeclaration);
  }

  /**
   * Children are visited first, so reads inside a JSX element come before the read of the tag name
   * recorded on the element itself; any other literal adds no instruction.
   */
  @Override
  public void visitJSLiteralExpression(JSLiteralExpression node) {
    super.visitJSLiteralExpression(node);
    if (!(node instanceof JSXXmlLiteralExpressionImpl)) {
      return;
    }
    final String name = ((JSXXmlLiteralExpressionImpl)node).getName();
    Instruction jsxTagInstruction = new JSReadWriteInstruction(myBuilder, node,ReadWriteAccessDetector.Access.Read,name);
    myBuilder.addNodeAndCheckPending(jsxTagInstruction);
  }

  /**
   * Only the extends and implements lists are visited, so base type references are recorded as
   * reads; members are skipped, and a close instruction marks where the class ends.
   */
  @Override
  public void visitJSClass(@NotNull JSClass aClass) {
    myBuilder.startNode(aClass);

    JSReferenceList extendsList = aClass.getExtendsList();
    if (extendsList != null) extendsList.accept(this);

    JSReferenceList implementsList = aClass.getImplementsList();
    if (implementsList != null) implementsList.accept(this);

    myBuilder.addNodeAndCheckPending(new JSCloseInstruction(myBuilder, aClass));
  }

  /**
   * Adds a node only; the module's contents are not visited.
   */
  @Override
  public void visitTypeScriptModule(@NotNull TypeScriptModule module) {
    myBuilder.startNode(module);
  }

  @Override
  public void visitJSIfStatement(@NotNull JSIfStatement ifStmt) {
    myBuilder.startNode(ifStmt);
    processThenable(ifStmt, JSBranchInstruction.BranchOwner.IF);
  }

  @Override
  public void visitJSConditionalExpression(@NotNull JSConditionalExpression conditionalExpression) {
    myBuilder.startNode(conditionalExpression);
    processThenable(conditionalExpression, JSBranchInstruction.BranchOwner.CONDITIONAL_EXPRESSION);
  }

  /**
   * If statements and conditional expressions reduce to the same branch shape, and the owner kind
   * keeps the two apart on the branch instructions.
   */
  private <T extends JSElement> void processThenable(@NotNull final JSThenableElement<T> thenableElement,
                                                     JSBranchInstruction.BranchOwner owner) {
    processBranching(thenableElement, thenableElement.getCondition(), thenableElement.getThenBranch(), thenableElement.getElseBranch(), owner);
  }

  /**
   * Builds a diamond in which the condition's outcomes lead to a true and a false
   * JSBranchInstruction, and the then-branch and else-branch start from them. The then-branch's
   * end is parked as a pending edge scoped to the owner. It is therefore joined to the first node
   * placed after the whole statement or expression, not to the else code emitted right after it.
   */
  protected void processBranching(@NotNull final PsiElement owner,
                                  @Nullable final JSExpression condition,
                                  @Nullable final PsiElement thenBranch,
                                  @Nullable final PsiElement elseBranch,
                                  @NotNull JSBranchInstruction.BranchOwner branchOwner) {
    // The state comes only from boolean literals, as evaluateCondition shows, and is stored on
    // both branch instructions. So `if (true)` gets a known state here, while constants such as `1
    // < 2` are folded only later, on the condition instructions built by processCondition.
    final JSConditionInstruction.ConditionState state = evaluateCondition(condition);
    DetachedInstructionImpl ifThen = new JSBranchInstruction(owner, branchOwner, true, state);
    DetachedInstructionImpl ifElse = new JSBranchInstruction(owner, branchOwner, false, state);

    // Condition instructions get their edges to the two branch instructions before those are
    // placed in the list; the branches stay detached until addToInstructions.
    processCondition(condition, ifThen, ifElse);

    // The then-branch continues from the true branch instruction, whose incoming edges already
    // came from processCondition.
    myBuilder.prevInstruction = ifThen;
    ifThen.addToInstructions(myBuilder);

    if (thenBranch != null) {
      thenBranch.accept(this);
      // Pending edges created inside the then-branch are rescoped to the owner; when the condition
      // is always false they lose their scope instead, since that branch is never taken.
      reapplyPendingScopesAndUpdateNeverAvailable(owner, thenBranch, state == JSConditionInstruction.ConditionState.CONDITION_ALWAYS_FALSE);
    }

    // Parks the then-branch's last instruction as a pending edge under the owner, so it waits for
    // the node after the owner instead of falling into the else code.
    addPendingEdgeFromBranching(owner, myBuilder.prevInstruction);

    ifElse.addToInstructions(myBuilder);
    // Resetting prevInstruction cuts the fall-through from the then-branch's last instruction into
    // the else-branch.
    myBuilder.prevInstruction = ifElse;

    // With an else, its last instruction simply stays current and flows into the next node added.
    if (elseBranch != null) {
      elseBranch.accept(this);
      // For an always-true condition the else-branch is the one never taken, so its pending edges
      // are detached the same way.
      reapplyPendingScopesAndUpdateNeverAvailable(owner, elseBranch, state == JSConditionInstruction.ConditionState.CONDITION_ALWAYS_TRUE);
    }
    else {
      // With no else, the false branch instruction itself waits as a pending edge for the first
      // node after the owner.
      addPendingEdgeFromBranching(owner, ifElse);
    }
  }

  /**
   * Protected hook so subclasses can change how a branch end is recorded; the default keys it by
   * the owner.
   */
  protected void addPendingEdgeFromBranching(@NotNull PsiElement owner, @Nullable Instruction instruction) {
    myBuilder.addPendingEdge(owner, instruction);
  }

  /**
   * Pending edges whose scope is the branch are rescoped to the owner so they resolve after the
   * whole construct, or to null when the branch is never taken. A never-taken branch also ends the
   * flow. If its last instruction lies inside the branch and has no successors, it is kept as a
   * null-scoped pending edge, the same form used for return and throw exits. For `if (true) a();
   * else b();` the call b() gets no fall-through into the next statement.
   */
  private void reapplyPendingScopesAndUpdateNeverAvailable(@NotNull PsiElement owner, @NotNull PsiElement branch, boolean isNeverAvailable) {
    //reapply owner to all pending conditions with this branch element as scope
    myBuilder.updatePendingElementScope(branch, isNeverAvailable ? null : owner);

    if (isNeverAvailable) {
      Instruction prev = myBuilder.prevInstruction;
      if (prev != null) {
        myBuilder.flowAbrupted();
        PsiElement element = prev.getElement();
        if (element != null && prev.allSucc().isEmpty() && PsiTreeUtil.isAncestor(branch, element, false)) {
          myBuilder.addPendingEdge(null, prev);
        }
      }
    }
  }

  /**
   * Records a read or write for simple references and for qualified ones that JSTypeGuardChecker
   * treats as narrowable; other qualified references only have their children visited. A
   * variable's own name identifier is skipped because visitJSVariable adds its write. Outside an
   * assignment target the qualifier is visited first, so its reads precede the access on the whole
   * reference. As an assignment target, a write is added only for a for-in loop variable, because
   * ordinary assignments get theirs from visitJSAssignmentExpression.
   */
  @Override
  public void visitJSReferenceExpression(@NotNull JSReferenceExpression expression) {
    final JSExpression qualifier = expression.getQualifier();

    if (qualifier != null && !JSTypeGuardChecker.isNarrowableReference(expression)) {
      super.visitJSReferenceExpression(expression);
      return;
    }

    PsiElement parent = JSUtils.getParentSkipParentheses(expression);
    if ((parent instanceof ActionScriptVariableImpl ||
         parent instanceof JSLocalVariable) &&
        ((JSVariable)parent).getNameIdentifier() == expression) {
      // don't add variable declaration separately - it's already added by visitJSVariable
      return;
    }

    String name = expression.getReferenceName();

    if (!(parent instanceof JSDefinitionExpression)) {
      if (qualifier != null) {
        super.visitJSReferenceExpression(expression);
      }
      // A reference without a name produces no access instruction.
      if (name != null) {
        Instruction instruction = getReferenceExpressionInstruction(expression, parent, name);
        myBuilder.addNodeAndCheckPending(instruction);
      }
    }
    else {
      final PsiElement forInCandidate = parent.getParent();
      // For `for (x in o)` the definition wrapping x sits directly in the for-in statement, so the
      // write is attached to that definition element before its children are visited.
      if (isForEachVariableExpression(parent, forInCandidate)) {
        Instruction instruction = writeAccess(parent, name);
        myBuilder.addNodeAndCheckPending(instruction);
      }
      super.visitJSReferenceExpression(expression);
    }
  }


  /**
   * Chooses the access kind. A reference with a destructuring assignment source is a write, so in
   * `[a] = arr` the reference a is written. A for-in loop variable is also a write, attached to
   * the loop statement itself, and everything else is a read.
   */
  @NotNull
  private Instruction getReferenceExpressionInstruction(@NotNull JSReferenceExpression referenceExpression,
                                                        @Nullable PsiElement parent,
                                                        @NotNull String name) {
    JSExpression source = JSDestructuringUtil.getDestructuringAssignmentSource(referenceExpression);
    if (source != null) {
      return writeAccess(referenceExpression, name);
    }
    return isForEachVariableExpression(referenceExpression, parent) ? writeAccess(parent, name) : readAccess(referenceExpression, name);
  }

  /**
   * Compares after removing parentheses, so in `for ((x) in o)` x still counts as the loop
   * variable.
   */
  private static boolean isForEachVariableExpression(@NotNull PsiElement referenceExpression,
                                                    @Nullable PsiElement forInCandidate) {
    return forInCandidate instanceof JSForInStatement &&
           JSUtils.unparenthesize(((JSForInStatement)forInCandidate).getVariableExpression()) == referenceExpression;
  }

  /**
   * Every statement gets its own node before its children are visited, so the statement precedes
   * the instructions of its parts.
   */
  @Override
  public void visitJSStatement(JSStatement statement) {
    addNode(statement);
    super.visitJSStatement(statement);
  }

  /**
   * Inside a condition, `!` only swaps the current true and false targets for its operand and adds
   * no node. So in `if (!(a && b))` a false a jumps straight to the then-branch, and outside a
   * condition the operand is visited normally. For ++ and --, the operand's read comes first and
   * then a combined read-write access on the prefix expression, but only for narrowable
   * references.
   */
  @Override
  public void visitJSPrefixExpression(JSPrefixExpression prefixExpression) {
    IElementType sign = prefixExpression.getOperationSign();

    if (sign == JSTokenTypes.EXCL && !myConditionTargets.isEmpty()) {
      ConditionFlow flow = myConditionTargets.peek();
      pushConditionTargets(flow.myFalseInstruction, flow.myTrueInstruction);
      super.visitJSPrefixExpression(prefixExpression);
      popConditionTargets();
      return;
    }
    super.visitJSPrefixExpression(prefixExpression);

    if (sign == JSTokenTypes.PLUSPLUS
        || sign == JSTokenTypes.MINUSMINUS) {
      final JSExpression expression = prefixExpression.getExpression();
      if (expression instanceof JSReferenceExpression && JSTypeGuardChecker.isNarrowableReference(expression)) {
        // a++ = a + 1
        myBuilder.addNodeAndCheckPending(readWriteAccess(prefixExpression, ((JSReferenceExpression)expression).getReferenceName()));
      }
    }
  }

  /**
   * Labeled blocks and other non-loop, non-switch statements get a "labeled-out" exit that `break
   * label` targets. Loops and switches register themselves in their own visits under the same
   * inner statement that unwrapLabelStatement resolves a label to. The exit is placed after the
   * statement, so break edges land after it.
   */
  @Override
  public void visitJSLabeledStatement(JSLabeledStatement stmt) {
    final JSStatement statement = stmt.getStatement();
    if (statement == null) return;

    if (!(statement instanceof JSLoopStatement) && !(statement instanceof JSSwitchStatement)) {
      TransparentInstructionImpl loopOutInstruction = new TransparentInstructionImpl(myBuilder, stmt, "labeled-out");
      pushBreakContinueFlow(statement, null, loopOutInstruction);

      statement.accept(this);

      popBreakContinueFlow(statement);

      myBuilder.addNodeAndCheckPending(loopOutInstruction);
    }
    else {
      super.visitJSLabeledStatement(stmt);
    }
  }

  /**
   * Produces the same read-write access as the prefix form, after super has recorded the operand's
   * read.
   */
  @Override
  public void visitJSPostfixExpression(JSPostfixExpression postfixExpression) {
    super.visitJSPostfixExpression(postfixExpression);

    IElementType sign = postfixExpression.getOperationSign();
    if (sign == JSTokenTypes.PLUSPLUS
        || sign == JSTokenTypes.MINUSMINUS) {
      final JSExpression expression = postfixExpression.getExpression();
      if (expression instanceof JSReferenceExpression && JSTypeGuardChecker.isNarrowableReference(expression)) {
        // a++ = a + 1
        myBuilder.addNodeAndCheckPending(readWriteAccess(postfixExpression, ((JSReferenceExpression)expression).getReferenceName()));
      }
    }
  }

  /**
   * `??` takes the same wiring as `||`. Non-logical operators visit left then right and add no
   * node of their own. A logical operator that is neither a statement condition nor an operand of
   * another logical operator gets a private merge point used as both targets, so both outcomes
   * rejoin there. For `x = a && b;` a true a leads to a branch and then b, a false a leads to the
   * merge point, and b's outcomes also reach it; the write of x comes after it.
   */
  @Override
  public void visitJSBinaryExpression(@NotNull JSBinaryExpression binaryExpression) {
    final IElementType sign = binaryExpression.getOperationSign();
    JSExpression lOperand = binaryExpression.getLOperand();
    JSExpression rOperand = binaryExpression.getROperand();

    boolean isOrOr = sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST;
    boolean isAndAnd = sign == JSTokenTypes.ANDAND;

    if (!isOrOr && !isAndAnd) {
      if (lOperand != null) lOperand.accept(this);
      if (rOperand != null) rOperand.accept(this);
    }
    else if (isTopLevelBinaryExpression(binaryExpression)) {
      final DetachedInstructionImpl exitCondition = new DetachedInstructionImpl(binaryExpression);
      processLogicalExpression(binaryExpression, exitCondition, exitCondition, isAndAnd);
      exitCondition.addToInstructions(myBuilder);
      myBuilder.prevInstruction = exitCondition;
    }
    else {
      // The peek relies on isTopLevelBinaryExpression: a non-top-level logical expression is a
      // statement condition or an operand of another logical one, and both of these are walked
      // inside processCondition, which has pushed targets.
      final ConditionFlow elements = myConditionTargets.peek();
      Instruction trueTarget = elements.myTrueInstruction;
      Instruction falseTarget = elements.myFalseInstruction;
      processLogicalExpression(binaryExpression, trueTarget, falseTarget, isAndAnd);
    }
  }

  /**
   * Wires one short-circuit step. For `a && b` a true a goes to a fresh true branch instruction
   * and a false a straight to falseTarget; for `a || b` and `a ?? b` a true a goes straight to
   * trueTarget and a false a to a fresh false branch. The right operand is then walked from that
   * branch with the outer targets, so in `a && b || c` the inner && receives the || node's false
   * branch as its false target.
   */
  private void processLogicalExpression(@NotNull final JSBinaryExpression binaryExpression,
                                        @NotNull final Instruction trueTarget,
                                        @NotNull final Instruction falseTarget,
                                        final boolean isAndAnd) {
    JSExpression left = binaryExpression.getLOperand();
    JSBranchInstruction branch;

    if (isAndAnd) {
      branch = new JSBranchInstruction(binaryExpression,
                                       JSBranchInstruction.BranchOwner.LOGICAL_EXPRESSION,
                                       true,
                                       JSConditionInstruction.ConditionState.UNKNOWN);
      processCondition(left, branch, falseTarget);
    }
    else {
      branch = new JSBranchInstruction(binaryExpression,
                                       JSBranchInstruction.BranchOwner.LOGICAL_EXPRESSION,
                                       false,
                                       JSConditionInstruction.ConditionState.UNKNOWN);
      processCondition(left, trueTarget, branch);
    }

    branch.addToInstructions(myBuilder);
    myBuilder.prevInstruction = branch;

    processCondition(binaryExpression.getROperand(), trueTarget, falseTarget);
  }

  /**
   * Pending edges whose scope lies inside or equals `scope` get edges to both given nodes; every
   * other pending edge is recorded again unchanged, so only edges that started inside that element
   * are resolved here.
   */
  private void connectPendingToNodes(@NotNull PsiElement scope, @NotNull final Instruction firstNode, @NotNull final Instruction secondNode) {
    myBuilder.processPending((pendingScope, pendingInstruction) -> {
      if (pendingScope != null && PsiTreeUtil.isAncestor(scope, pendingScope, false)) {
        myBuilder.addEdge(pendingInstruction, firstNode);
        myBuilder.addEdge(pendingInstruction, secondNode);
      }
      else {
        myBuilder.addPendingEdge(pendingScope, pendingInstruction);
      }
    });
  }

  /**
   * Walks a condition with its targets pushed. Logical expressions wire their own outcomes while
   * being visited, so afterwards only a non-logical expression gets a pair of condition
   * instructions, one per outcome, each leading to its target. A missing condition leads straight
   * to the true target.
   */
  private void processCondition(@Nullable JSExpression expression,
                                @NotNull Instruction trueTarget,
                                @NotNull Instruction falseTarget) {
    pushConditionTargets(trueTarget, falseTarget);
    if (expression != null) {
      expression.accept(this);
    }
    popConditionTargets();

    if (expression == null) {
      //mainly for (;;) because it's unclear what is next
      Instruction prevInstruction = myBuilder.prevInstruction;
      if (prevInstruction != null) {
        myBuilder.addEdge(prevInstruction, trueTarget);
      }
      myBuilder.checkPending(trueTarget);
      return;
    }

    // Constants are folded only for literals and binary expressions. A Boolean result marks both
    // condition instructions as always true or always false, and any other result, such as a
    // number or null, leaves them UNKNOWN.
    if (!isLogicalExpression(expression)) {
      Object value = expression instanceof JSLiteralExpression || expression instanceof JSBinaryExpression ?
                     ExpressionUtil.computeConstantExpression(expression) :
                     null;
      ConditionState state =
        value instanceof Boolean ? (((Boolean)value).booleanValue() ? CONDITION_ALWAYS_TRUE : CONDITION_ALWAYS_FALSE) : UNKNOWN;
      JSConditionInstruction trueCondition = createConditionInstruction(expression, true, state);
      JSConditionInstruction falseCondition = createConditionInstruction(expression, false, state);

      //add pending to both true and false alternatives
      connectPendingToNodes(expression, trueCondition, falseCondition);

      // Both outcome instructions follow the condition's last instruction; they are placed in the
      // list only after these edges exist.
      Instruction prevInstruction = myBuilder.prevInstruction;
      if (prevInstruction != null) {
        myBuilder.addEdge(prevInstruction, trueCondition);
        myBuilder.addEdge(prevInstruction, falseCondition);
      }

      trueCondition.addToInstructions(myBuilder);
      falseCondition.addToInstructions(myBuilder);

      // The targets are still detached here: for an if they are its branch instructions, and for
      // an operand of a logical operator they are a branch from processLogicalExpression or an
      // outer merge point.
      myBuilder.addEdge(trueCondition, trueTarget);
      myBuilder.addEdge(falseCondition, falseTarget);
    }
  }

  /**
   * Protected factory so subclasses can supply their own condition instruction for each outcome.
   */
  @NotNull
  protected JSConditionInstruction createConditionInstruction(@NotNull JSExpression expression, boolean value, @NotNull ConditionState state) {
    return new JSConditionInstruction(expression, value, state);
  }

  /**
   * Climbs past parentheses and `!` to the outermost wrapper, then reports the expression as
   * top-level unless that wrapper is a statement's condition or the parent is itself a logical
   * expression. `if (!(a || b))` and `(a && b) || c` give false for the inner operators, while `x
   * = a || b` gives true.
   */
  private static boolean isTopLevelBinaryExpression(@NotNull JSExpression binaryExpression) {
    PsiElement parent = binaryExpression.getParent();
    PsiElement currentExpression = binaryExpression;

    while (parent instanceof JSParenthesizedExpression || isExclExpression(parent)) {
      currentExpression = parent;
      parent = parent.getParent();
    }

    return !isStatementCondition(parent, currentExpression) && !isLogicalExpression(parent);
  }

  /**
   * True only when the parent owns a condition and that condition is exactly the given element;
   * parents without a condition never match.
   */
  private static boolean isStatementCondition(@Nullable PsiElement parent, @Nullable PsiElement currentElement) {
    if (parent == null) return false;
    PsiElement parentCondition = null;
    if (parent instanceof JSConditionOwner) {
      parentCondition = ((JSConditionOwner)parent).getCondition();
    }
    return parentCondition == currentElement;
  }

  /**
   * Strips parentheses and `!` any number of times, then answers whether what remains is a `||`,
   * `??` or `&&` binary expression: `!((a && b))` is logical, but `!a` and `a + b` are not.
   */
  private static boolean isLogicalExpression(@NotNull PsiElement expression) {
    while (expression != null) {
      if (expression instanceof JSParenthesizedExpression) {
        expression = ((JSParenthesizedExpression)expression).getInnerExpression();
        continue;
      }
      boolean exclExpression = isExclExpression(expression);
      if (exclExpression) {
        expression = ((JSPrefixExpression)expression).getExpression();
        continue;
      }
      if (!(expression instanceof JSBinaryExpression)) break;
      JSBinaryExpression binaryExpression = (JSBinaryExpression)expression;
      IElementType sign = binaryExpression.getOperationSign();
      return sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST || sign == JSTokenTypes.ANDAND;
    }
    return false;
  }

  private static boolean isExclExpression(@NotNull PsiElement expression) {
    return expression instanceof JSPrefixExpression && ((JSPrefixExpression)expression).getOperationSign() == JSTokenTypes.EXCL;
  }

  /**
   * The initializer is visited through super first, so `var x = y` records the read of y before
   * the write of x; a variable without a name gets no write.
   */
  @Override
  public void visitJSVariable(JSVariable variable) {
    super.visitJSVariable(variable);

    String variableName = variable.getName();
    if (variableName == null) return;

    Instruction instruction = writeAccess(variable, variableName);
    myBuilder.addNodeAndCheckPending(instruction);
  }

  /**
   * Not calling super keeps references inside type annotations from being recorded as reads.
   */
  @Override
  public void visitJSTypeDeclaration(JSTypeDeclaration type) {
  } // don't write types

  /**
   * Lays out a for loop as initializer, loop junction, condition with true and false branches,
   * body, "for-continue", update, a back edge to the junction, and finally the false branch and
   * "for-out". Breaks jump to "for-out" and continues to "for-continue", so a continue still runs
   * the update. Without a condition there is no false branch, so nothing falls through into
   * "for-out".
   */
  @Override
  public void visitJSForStatement(@NotNull JSForStatement forStatement) {
    myBuilder.startNode(forStatement);

    JSExpression initialization = forStatement.getInitialization();
    JSElement varDeclaration = forStatement.getVarDeclaration();
    if (initialization != null) initialization.accept(this);
    else if (varDeclaration != null) varDeclaration.accept(this);

    JSExpression condition = forStatement.getCondition();
    // Only a boolean literal condition gives a known state here, as in `for (; true; )`.
    JSConditionInstruction.ConditionState state = evaluateCondition(condition);

    final JSLoopJunctionInstruction loopBeginInstruction = new JSLoopJunctionInstruction(forStatement);
    TransparentInstructionImpl loopContinueInstruction = new TransparentInstructionImpl(myBuilder, forStatement, "for-continue");
    TransparentInstructionImpl loopOutInstruction = new TransparentInstructionImpl(myBuilder, forStatement, "for-out");
    pushBreakContinueFlow(forStatement, loopContinueInstruction, loopOutInstruction);

    // The junction is linked from the initializer's last instruction; the back edge reaches it
    // later through jump.
    loopBeginInstruction.addNodeAndMarkRegularPred(myBuilder);

    DetachedInstructionImpl conditionTrue = new JSBranchInstruction(forStatement, JSBranchInstruction.BranchOwner.FOR, true, state);
    DetachedInstructionImpl conditionFalse = null;

    if (condition != null) {
      conditionFalse = new JSBranchInstruction(forStatement, JSBranchInstruction.BranchOwner.FOR, false, state);
      processCondition(condition, conditionTrue, conditionFalse);
      myBuilder.prevInstruction = conditionTrue;

      // add a test vertex
      conditionTrue.addToInstructions(myBuilder);
    }
    else {
      // force a body vertex in any case
      conditionTrue.addNode(myBuilder);
    }

    JSStatement body = forStatement.getBody();
    if (body != null) body.accept(this);

    popBreakContinueFlow(forStatement);

    // Placed after the body, so the body's fall-through and the edges that jumpBreakOrContinue
    // adds for each continue all arrive just before the update.
    myBuilder.addNodeAndCheckPending(loopContinueInstruction);

    // update is a part of flow
    JSExpression update = forStatement.getUpdate();
    if (update != null) update.accept(this);

    // Back edge to the junction; ending the flow here keeps the false branch below from being
    // linked as a successor of the update.
    jump(loopBeginInstruction);

    if (conditionFalse != null) {
      // The exit path resumes from the false branch instruction, which processCondition already
      // linked from the condition.
      myBuilder.prevInstruction = conditionFalse;
      conditionFalse.addToInstructions(myBuilder);
    }

    myBuilder.addNodeAndCheckPending(loopOutInstruction);
  }

  /**
   * Lays out for-in and for-of loops as collection expression, loop junction, and an edge from the
   * junction to the exit. From the junction it then lays out the write of the loop variable, the
   * body and a back edge. A continue goes to the junction and a break to the exit point.
   */
  @Override
  public void visitJSForInStatement(@NotNull JSForInStatement forInStatement) {
    myBuilder.startNode(forInStatement);

    JSLoopJunctionInstruction loopStartInstruction = new JSLoopJunctionInstruction(forInStatement);
    TransparentInstructionImpl loopOutInstruction = new TransparentInstructionImpl(myBuilder, forInStatement, "for-of(in)-exit-point");
    pushBreakContinueFlow(forInStatement, loopStartInstruction, loopOutInstruction);

    JSExpression expression = forInStatement.getCollectionExpression();
    if (expression != null) {
      expression.accept(this);
    }

    loopStartInstruction.addNodeAndMarkRegularPred(myBuilder);
    // The edge from the junction to the exit models leaving the loop, including after zero
    // iterations; the flow is ended here and resumed from the junction for the iteration path.
    jump(loopOutInstruction);

    myBuilder.prevInstruction = loopStartInstruction;

    // A declared loop variable is written through visitJSVariable; a bare expression such as x in
    // `for (x in o)` gets its write through visitJSReferenceExpression.
    JSVarStatement statement = forInStatement.getVarDeclaration();
    if (statement != null) {
      statement.accept(this);
    }
    else {
      expression = forInStatement.getVariableExpression();
      if (expression != null) {
        expression.accept(this);
      }
    }

    JSStatement body = forInStatement.getBody();

    if (body != null) {
      body.accept(this);
    }
    jump(loopStartInstruction);
    myBuilder.addNodeAndCheckPending(loopOutInstruction);
    popBreakContinueFlow(forInStatement);
  }

  /**
   * Lays out a while loop as junction, condition, true branch, body and back edge, then the false
   * branch and exit point. Because the junction comes first, a continue re-evaluates the
   * condition.
   */
  @Override
  public void visitJSWhileStatement(@NotNull JSWhileStatement whileStatement) {
    final JSLoopJunctionInstruction loopStartInstruction = new JSLoopJunctionInstruction(whileStatement);
    loopStartInstruction.addNodeAndMarkRegularPred(myBuilder);
    TransparentInstructionImpl loopOutInstruction = new TransparentInstructionImpl(myBuilder, whileStatement, "while-exit-point");
    pushBreakContinueFlow(whileStatement, loopStartInstruction, loopOutInstruction);

    JSExpression condition = whileStatement.getCondition();
    ConditionState state = evaluateCondition(condition);

    DetachedInstructionImpl conditionTrue = new JSBranchInstruction(whileStatement, JSBranchInstruction.BranchOwner.WHILE, true, state);
    DetachedInstructionImpl conditionFalse = new JSBranchInstruction(whileStatement, JSBranchInstruction.BranchOwner.WHILE, false, state);
    processCondition(condition, conditionTrue, conditionFalse);
    conditionTrue.addToInstructions(myBuilder);
    myBuilder.prevInstruction = conditionTrue;

    JSStatement body = whileStatement.getBody();
    if (body != null) body.accept(this);

    // After the back edge, the false branch is placed with incoming edges from the condition only.
    jump(loopStartInstruction);

    conditionFalse.addToInstructions(myBuilder);
    myBuilder.prevInstruction = conditionFalse;
    myBuilder.addNodeAndCheckPending(loopOutInstruction);
    popBreakContinueFlow(whileStatement);
  }

  /**
   * Lays out a do-while as junction, body, "continue-before-condition" and condition. From the
   * true branch it makes a back edge to the junction, and the false branch leads to the exit
   * point. The body is thus entered once before any test, and a continue goes to the condition
   * rather than to the body start.
   */
  @Override
  public void visitJSDoWhileStatement(JSDoWhileStatement jsDoWhileStatement) {
    final JSLoopJunctionInstruction junction = new JSLoopJunctionInstruction(jsDoWhileStatement);
    junction.addNodeAndMarkRegularPred(myBuilder);

    final TransparentInstructionImpl continueInstruction = new TransparentInstructionImpl(myBuilder, jsDoWhileStatement, "continue-before-condition");
    final TransparentInstructionImpl loopOutInstruction = new TransparentInstructionImpl(myBuilder, jsDoWhileStatement, "do-while-exit-point");

    pushBreakContinueFlow(jsDoWhileStatement, continueInstruction, loopOutInstruction);

    JSStatement body = jsDoWhileStatement.getBody();
    if (body != null) body.accept(this);
    myBuilder.addNodeAndCheckPending(continueInstruction);

    JSExpression condition = jsDoWhileStatement.getCondition();
    ConditionState state = evaluateCondition(condition);

    DetachedInstructionImpl conditionTrue = new JSBranchInstruction(jsDoWhileStatement, JSBranchInstruction.BranchOwner.WHILE, true, state);
    DetachedInstructionImpl conditionFalse = new JSBranchInstruction(jsDoWhileStatement, JSBranchInstruction.BranchOwner.WHILE, false, state);
    processCondition(condition, conditionTrue, conditionFalse);

    // Pending edges still scoped within the do-while at this point get edges to both branch
    // instructions before the branches are placed.
    connectPendingToNodes(jsDoWhileStatement, conditionTrue, conditionFalse);

    myBuilder.prevInstruction = conditionTrue;
    conditionTrue.addToInstructions(myBuilder);

    jump(junction);

    myBuilder.prevInstruction = conditionFalse;
    conditionFalse.addToInstructions(myBuilder);
    myBuilder.addNodeAndCheckPending(loopOutInstruction);
    popBreakContinueFlow(jsDoWhileStatement);
  }

  /**
   * A yield is not an exit: it gets a node and the flow continues through its operand.
   */
  @Override
  public void visitJSYieldExpression(JSYieldExpression statement) {
    addNode(statement);
    super.visitJSYieldExpression(statement);
  }

  /**
   * The return node precedes the instructions of the returned value, and a transparent "return"
   * instruction after them stands for the exit. Outside any try with finally that exit becomes a
   * null-scoped pending edge; inside one it enters the innermost finally block instead.
   */
  @Override
  public void visitJSReturnStatement(JSReturnStatement node) {
    addNode(node);
    JSExpression expression = node.getExpression();
    if (expression != null) {
      expression.accept(this);
    }
    TransparentInstruction returnInstruction = myBuilder.startTransparentNode(node, "return");

    TryFinallyFlow nearestTryWithFinally = findNearestTryWithFinally();

    if (nearestTryWithFinally != null) {
      nearestTryWithFinally.join(returnInstruction, myBuilder);

      // ArrayDeque.push inserts at the head, so the reversed copy runs from the outermost try part
      // inward and the loop stops at the outermost try with finally. That try's finally end gets
      // one null-scoped pending exit edge, which is never added twice. For `try { try { return; }
      // finally { A } } finally { B }` the return enters A, A's end enters B through
      // visitJSTryStatement, and B's end is the pending exit.
      List<TryPartFlow> reverse = ContainerUtil.reverse(new ArrayList<>(myTryTargets));
      for (TryPartFlow flow : reverse) {
        if (flow instanceof TryFinallyFlow) {
          JSFinallyEndInstruction topFinallyEndInstruction = ((TryFinallyFlow)flow).myFinallyEndInstruction;
          boolean hasEdgeToExitPoint = false;
          for (Pair<PsiElement, Instruction> pair : myBuilder.pending) {
            if (pair.first == null && pair.second == topFinallyEndInstruction) {
              hasEdgeToExitPoint = true;
              break;
            }
          }
          if (!hasEdgeToExitPoint) {
            myBuilder.addPendingEdge(null, topFinallyEndInstruction);
          }
          break;
        }
      }
    }
    else {
      myBuilder.addPendingEdge(null, returnInstruction);
    }

    // Code after the return gets no fall-through edge from it.
    myBuilder.flowAbrupted();
  }

  /**
   * The break gets a node, a label is resolved to the statement it wraps, and the jump goes to
   * that statement's registered end instruction. When no flow is registered for the target, only
   * the node is added.
   */
  @Override
  public void visitJSBreakStatement(@NotNull JSBreakStatement breakStatement) {
    Instruction instruction = addNode(breakStatement);
    JSStatement statementToBreak = unwrapLabelStatement(breakStatement.getStatementToBreak());
    if (statementToBreak != null) {
      BreakContinueFlow flow = myJumpTargets.get(statementToBreak);
      if (flow != null) {
        jumpBreakOrContinue(statementToBreak, instruction, flow.endInstruction);
      }
    }
  }

  /**
   * Continues aimed at a switch or a labeled non-loop statement find a null continue instruction
   * and add only their node.
   */
  @Override
  public void visitJSContinueStatement(@NotNull JSContinueStatement continueStatement) {
    Instruction instruction = addNode(continueStatement);
    JSStatement statement = unwrapLabelStatement(continueStatement.getStatementToContinue());
    if (statement != null) {
      BreakContinueFlow flow = myJumpTargets.get(statement);
      if (flow != null && flow.continueInstruction != null) {
        jumpBreakOrContinue(statement, instruction, flow.continueInstruction);
      }
    }
  }

  /**
   * Labels are registered under their inner statement in visitJSLabeledStatement, so a label
   * target is mapped to the statement it wraps before the lookup.
   */
  @Nullable
  private static JSStatement unwrapLabelStatement(@Nullable JSStatement statementToBreak) {
    if (statementToBreak instanceof JSLabeledStatement) {
      statementToBreak = ((JSLabeledStatement)statementToBreak).getStatement();
    }
    return statementToBreak;
  }

  /**
   * A throw expression that sits inside a parameter, searched upward no further than the nearest
   * function, is only visited for its operand; anywhere else it ends the flow like a throw
   * statement.
   */
  @Override
  public void visitJSThrowExpression(JSThrowExpression expression) {
    if (PsiTreeUtil.getParentOfType(expression, JSParameter.class, true, JSFunction.class) == null) {
      addNode(expression);
      addThrowVertex(expression, expression.getExpression());
    }
    else {
      super.visitJSThrowExpression(expression);
    }
  }

  @Override
  public void visitJSThrowStatement(JSThrowStatement statement) {
    addNode(statement);
    addThrowVertex(statement, statement.getExpression());
  }

  /**
   * The operand is visited first, then a transparent instruction, labeled "return" as for return
   * statements, stands for the exit. With no enclosing try part it becomes a null-scoped pending
   * edge; otherwise it joins the innermost try part. That part is the catch flow while a try body
   * is walked and the finally flow while its catch blocks are walked, because visitJSTryStatement
   * pushes catch after finally and pops it first.
   */
  private void addThrowVertex(@NotNull PsiElement element, @Nullable JSExpression expression) {
    if (expression != null) {
      expression.accept(this);
    }
    TransparentInstruction throwInstruction = myBuilder.startTransparentNode(element, "return");
    if (myTryTargets.isEmpty()) {
      myBuilder.addPendingEdge(null, throwInstruction);
    }
    else {
      TryPartFlow target = myTryTargets.peek();
      target.join(throwInstruction, myBuilder);
    }
    myBuilder.flowAbrupted();
  }

  /**
   * Routes a break or continue that leaves a try with finally. When the nearest such try lies
   * strictly inside the target statement, the jump enters that finally block, and the end of the
   * outermost finally still inside the target gets the edge to the destination. Otherwise the jump
   * goes straight there. In `for (;;) { try { break; } finally { f(); } }` the break enters the
   * finally, and its end leads to "for-out".
   */
  private void jumpBreakOrContinue(@NotNull PsiElement owner,
                                   @NotNull Instruction currentInstruction,
                                   @NotNull Instruction endInstruction) {
    TryFinallyFlow tryFinallyFlow = findNearestTryWithFinally();
    if (tryFinallyFlow != null && PsiTreeUtil.isAncestor(owner, tryFinallyFlow.myTryStatement, true)) {
      JSFinallyEntryInstruction finallyEntryInstruction = tryFinallyFlow.myFinallyEntryInstruction;
      myBuilder.addEdge(currentInstruction, finallyEntryInstruction);

      List<TryPartFlow> reversedTargets = ContainerUtil.reverse(new ArrayList<>(myTryTargets));
      for (TryPartFlow target : reversedTargets) {
        if (target instanceof TryFinallyFlow) {
          tryFinallyFlow = (TryFinallyFlow)target;
          if (PsiTreeUtil.isAncestor(owner, tryFinallyFlow.myTryStatement, true)) {
            myBuilder.addEdge(tryFinallyFlow.myFinallyEndInstruction, endInstruction);
            break;
          }
        }
      }
    }
    else {
      myBuilder.addEdge(currentInstruction, endInstruction);
    }
    myBuilder.flowAbrupted();
  }

  /**
   * Chains the case tests so that each clause is tested after the previous clause's test, and a
   * matching test enters its case block. A block that runs off its end also flows into the next
   * block, while one ending in break or another jump does not. In `switch (x) { case 1: a(); case
   * 2: b(); break; }` a() falls through into case 2's block, and because the last clause is not
   * default, a no-match case links the final test to the exit.
   */
  @Override
  public void visitJSSwitchStatement(@NotNull JSSwitchStatement switchStatement) {
    addNode(switchStatement);
    TransparentInstructionImpl switchOutInstruction = new TransparentInstructionImpl(myBuilder, switchStatement, "switch-exit-point");
    // A switch accepts break but not continue, hence the null continue instruction.
    pushBreakContinueFlow(switchStatement, null, switchOutInstruction);

    JSExpression expression = switchStatement.getSwitchExpression();
    JSCaseClause[] clauses = switchStatement.getCaseClauses();
    if (expression != null) expression.accept(this);

    myBuilder.startTransparentNode(switchStatement, "switch-start");

    Instruction prevCaseStatements = null;
    Instruction prevCaseCondition = null;

    for (int i = 0; i < clauses.length; i++) {
      JSCaseClause clause = clauses[i];

      // Each clause starts from the previous test, not from the previous block's statements, so
      // the chain of tests does not depend on what the blocks do.
      if (prevCaseCondition != null) {
        myBuilder.prevInstruction = prevCaseCondition;
      }

      addNode(clause);

      JSExpression caseExpression = clause.getCaseExpression();
      if (caseExpression != null) caseExpression.accept(this);

      Instruction currentCaseCondition = myBuilder.startTransparentNode(clause, "after-case-condition");

      JSCaseBlockInstruction startStatements = new JSCaseBlockInstruction(clause, i);
      startStatements.addToInstructions(myBuilder);
      // Fall-through edge from the previous block's end marker, present only when that block did
      // not end the flow.
      if (prevCaseStatements != null) {
        myBuilder.addEdge(prevCaseStatements, startStatements);
      }
      myBuilder.addEdge(currentCaseCondition, startStatements);
      myBuilder.prevInstruction = startStatements;

      for (JSSourceElement statement : clause.getStatementListItems()) {
        statement.accept(this);
      }

      // A null current instruction means the clause's statements ended the flow, for example with
      // break, return or throw.
      if (myBuilder.prevInstruction == null) {
        prevCaseStatements = null;
      }
      else {
        JSCaseBlockEndInstruction caseEnd = new JSCaseBlockEndInstruction(myBuilder, startStatements);
        myBuilder.addNode(caseEnd);
        prevCaseStatements = caseEnd;
      }

      prevCaseCondition = currentCaseCondition;
    }

    // The exit point follows the last block directly and also receives the break edges.
    myBuilder.addNodeAndCheckPending(switchOutInstruction);

    // Only the last clause is checked for being default; when it is not, an index -1 case block
    // stands for no clause matching and leads from the final test to the exit.
    if (prevCaseCondition != null && !clauses[clauses.length - 1].isDefault()) {
      JSCaseBlockInstruction fakeNoMatchCase = new JSCaseBlockInstruction(switchStatement, -1);

      fakeNoMatchCase.addToInstructions(myBuilder);
      myBuilder.addEdge(prevCaseCondition, fakeNoMatchCase);
      myBuilder.addEdge(fakeNoMatchCase, switchOutInstruction);
    }

    popBreakContinueFlow(switchStatement);
  }

  /**
   * Lays out a try statement as resources, body, "try-end", then catch blocks and the finally
   * block. Each catch block is entered from both the try start and "try-end". The finally is
   * entered from the try start or from every catch entry, and also from "try-end". The finally
   * flow is pushed before the catch flow, so throws in the body reach the catch entries first.
   */
  @Override
  public void visitJSTryStatement(@NotNull JSTryStatement tryStatement) {
    Instruction startTryInstruction = addNode(tryStatement);

    JSExpression initialization = tryStatement.getResourceExpression();
    JSElement varDeclaration = tryStatement.getVarDeclaration();
    if (initialization != null) {
      initialization.accept(this);
    }
    else if (varDeclaration != null) {
      varDeclaration.accept(this);
    }

    JSStatement statement = tryStatement.getStatement();
    // A try without a body statement falls back to the default child walk, and no try parts are
    // pushed.
    if (statement == null) {
      super.visitJSTryStatement(tryStatement);
      return;
    }

    JSStatement finallyStatement = tryStatement.getFinallyStatement();

    JSFinallyEntryInstruction
      startFinallyInstruction = finallyStatement == null ? null : new JSFinallyEntryInstruction(tryStatement);
    JSFinallyEndInstruction
      endFinallyInstruction = finallyStatement == null ? null : new JSFinallyEndInstruction(finallyStatement);

    if (startFinallyInstruction != null) {
      myTryTargets.push(new TryFinallyFlow(tryStatement, startFinallyInstruction, endFinallyInstruction));
    }

    JSCatchBlock[] blocks = tryStatement.getAllCatchBlocks();
    // One entry instruction per catch block, created up front so that throws inside the body can
    // be linked to them before they are placed.
    List<JSCatchEntryInstruction> catchEntries = ContainerUtil.map(blocks, JSCatchEntryInstruction::new);

    if (catchEntries.size() > 0) {
      myTryTargets.push(new TryCatchFlow(tryStatement, catchEntries));
    }

    statement.accept(this);

    TransparentInstructionImpl endTryInstruction = new TransparentInstructionImpl(myBuilder, tryStatement, "try-end");
    myBuilder.addNodeAndCheckPending(endTryInstruction);

    if (catchEntries.size() > 0) {
      // Popped before the catch blocks are walked, so a throw inside a catch goes to this try's
      // finally or to an enclosing handler.
      myTryTargets.pop();

      TransparentInstructionImpl endCatchInstruction = new TransparentInstructionImpl(myBuilder, tryStatement, "catches-end");

      for (int i = 0; i < blocks.length; i++) {
        JSCatchBlock block = blocks[i];
        JSCatchEntryInstruction startCatchInstruction = catchEntries.get(i);
        startCatchInstruction.addToInstructions(myBuilder);

        myBuilder.addEdge(startTryInstruction, startCatchInstruction);
        myBuilder.prevInstruction = startCatchInstruction;

        block.accept(this);
        // The end of each catch block joins "catches-end", and pending edges left by the block
        // resolve to it as well.
        myBuilder.addEdge(myBuilder.prevInstruction, endCatchInstruction);
        myBuilder.addEdge(endTryInstruction, startCatchInstruction);
        myBuilder.checkPending(endCatchInstruction);
      }

      // "catches-end" is placed after the last catch block, which also links it from that block's
      // last instruction.
      myBuilder.addNodeAndCheckPending(endCatchInstruction);

      // Keeps "catches-end" pending under the first catch block, so a node placed after the whole
      // try can join it.
      myBuilder.addPendingEdge(blocks[0], endCatchInstruction);
    }

    if (startFinallyInstruction != null) {
      myTryTargets.pop();

      // Without catches the finally is entered from the try start; with them, from each catch
      // entry.
      if (catchEntries.isEmpty()) {
        myBuilder.addEdge(startTryInstruction, startFinallyInstruction);
      }
      else {
        for (JSCatchEntryInstruction entry : catchEntries) {
          myBuilder.addEdge(entry, startFinallyInstruction);
        }
      }
      myBuilder.addEdge(endTryInstruction, startFinallyInstruction);
      // Placed after whichever of "catches-end" or "try-end" is current, so normal completion also
      // passes through the finally block.
      startFinallyInstruction.addNode(myBuilder);

      finallyStatement.accept(this);

      endFinallyInstruction.addTransparentNode(myBuilder);

      // After the pop, the nearest remaining try with finally is the enclosing one, so finally
      // blocks chain outward.
      TryFinallyFlow parentTry = findNearestTryWithFinally();

      boolean hasParentHandler = false;
      if (parentTry != null) {
        myBuilder.addEdge(endFinallyInstruction, parentTry.myFinallyEntryInstruction);
        hasParentHandler = true;
      }
      // Only when this try has no catches does its finally end pass on to an enclosing catch; a
      // finally end with no enclosing handler becomes a null-scoped pending exit.
      if (catchEntries.size() == 0) {
        TryCatchFlow catchBlock = findNearestTryWithCatch();
        if (catchBlock != null) {
          hasParentHandler = true;
          catchBlock.join(endFinallyInstruction, myBuilder);
        }
      }

      if (!hasParentHandler) {
        myBuilder.addPendingEdge(null, endFinallyInstruction);
      }
    }
    else {
      // Without a finally, "try-end" waits as a pending edge scoped to the try body, so the next
      // node outside it joins the try's normal exit.
      myBuilder.addPendingEdge(statement, endTryInstruction);
    }
  }

  /**
   * @return flow of the nearest enclosing try statement with a finally block, or null if there is none
   */
  @Nullable
  private TryFinallyFlow findNearestTryWithFinally() {
    // ArrayDeque iteration starts at the head, where push inserts, so the innermost try part is
    // seen first.
    for (TryPartFlow target : myTryTargets) {
      if (target instanceof TryFinallyFlow) {
        return (TryFinallyFlow)target;
      }
    }
    return null;
  }

  /**
   * Function properties become one node linked from the entry, like declarations.
   */
  @Override
  public void visitJSFunctionProperty(JSFunctionProperty property) {
    visitJSFunctionDeclaration(property);
  }

  /**
   * Innermost enclosing try part with catch entries; a finally without catches of its own uses it
   * to pass its end to an outer catch.
   */
  @Nullable
  private TryCatchFlow findNearestTryWithCatch() {
    for (TryPartFlow target : myTryTargets) {
      if (target instanceof TryCatchFlow && ((TryCatchFlow)target).myCatchEntries.size() > 0) {
        return (TryCatchFlow)target;
      }
    }
    return null;
  }

  /**
   * Callee and arguments are visited first, so their reads precede the call. A push or unshift
   * call on a narrowable receiver becomes an array modification instruction, and every other call
   * gets a JSCallInstruction.
   */
  @Override
  public void visitJSCallExpression(JSCallExpression expression) {
    super.visitJSCallExpression(expression);
    JSExpression methodExpression = expression.getMethodExpression();

    if (methodExpression instanceof JSReferenceExpression) {
      String name = ((JSReferenceExpression)methodExpression).getReferenceName();
      JSExpression receiver = ((JSReferenceExpression)methodExpression).getQualifier();
      if (TypeScriptTypeGuard.isPushOrUnshiftName(name) && receiver != null && JSTypeGuardChecker.isNarrowableReference(receiver)) {
        JSArrayModificationInstruction instruction =
          new JSArrayModificationInstruction(myBuilder, expression, methodExpression);
        myBuilder.addNodeAndCheckPending(instruction);
        return;
      }
    }

    JSCallInstruction instruction = new JSCallInstruction(myBuilder, expression);
    myBuilder.addNodeAndCheckPending(instruction);
  }

  /**
   * Only assignments with a definition target are handled specially. For a plain reference target
   * the right side is visited through super, followed by a write for `=` or a read-write for
   * compound operators such as `+=`. A further read follows when the assignment's value is used,
   * so `if (x = f())` yields the call, a write of x, then a read of x.
   */
  @Override
  public void visitJSAssignmentExpression(JSAssignmentExpression expression) {
    JSDefinitionExpression definitionExpression = expression.getDefinitionExpression();
    if (definitionExpression != null) {
      JSExpression operand = definitionExpression.getExpression();

      if (operand instanceof JSReferenceExpression) {
        super.visitJSAssignmentExpression(expression);
        String name = definitionExpression.getQualifiedName();

        if (name != null) {
          Instruction instruction = expression.getOperationSign() == JSTokenTypes.EQ
                                    ? writeAccess(expression, name)
                                    : readWriteAccess(expression, name);
          myBuilder.addNodeAndCheckPending(instruction);

          PsiElement parent = expression.getParent();
          if (isReadParent(expression, parent)) {
            myBuilder.addNode(readAccess(expression, name));
          }
        }
      }
      else if (JSDestructuringUtil.isAssignmentPatternElement(operand)) {
        // The source is visited before the pattern, so reads on the right come before the writes
        // to the pattern's targets.
        JSExpression rOperand = expression.getROperand();
        if (rOperand != null) {
          rOperand.accept(this);
        }
        operand.accept(this);
      }
      else if (operand instanceof JSIndexedPropertyAccessExpression &&
               expression.getOperationSign() == JSTokenTypes.EQ) {
        // a[2] = 3
        super.visitJSAssignmentExpression(expression);

        // An indexed store through `=` on a narrowable qualifier, as in `a[2] = 3`, is recorded as
        // an indexed modification after the children; compound operators on indexed targets take
        // the default walk.
        JSExpression qualifier = ((JSIndexedPropertyAccessExpression)operand).getQualifier();
        if (JSTypeGuardChecker.isNarrowableReference(qualifier)) {
          JSIndexedModificationInstruction indexedModificationInstruction =
            new JSIndexedModificationInstruction(myBuilder, expression, qualifier);
          myBuilder.addNodeAndCheckPending(indexedModificationInstruction);
        }
      }
      else {
        super.visitJSAssignmentExpression(expression);
      }
    }
    else {
      super.visitJSAssignmentExpression(expression);
    }
  }

  /**
   * The assignment's value counts as read when it sits inside another expression, is a statement's
   * condition, or is a switch's subject; a statement parent with no condition does not count.
   */
  private static boolean isReadParent(@NotNull JSExpression assignmentExpr, @Nullable PsiElement parent) {
    return parent instanceof JSExpression ||
           parent instanceof JSConditionOwner && ((JSConditionOwner)parent).getCondition() == assignmentExpr ||
           parent instanceof JSSwitchStatement && ((JSSwitchStatement)parent).getSwitchExpression() == assignmentExpr;
  }

  /**
   * Builds a read access keyed by name on the given element; the two helpers below differ only in
   * the access kind.
   */
  private Instruction readAccess(@NotNull PsiElement element, @Nullable String name) {
    return new JSReadWriteInstruction(myBuilder, element, ReadWriteAccessDetector.Access.Read, name);
  }

  private Instruction writeAccess(@NotNull PsiElement element, @Nullable String name) {
    return new JSReadWriteInstruction(myBuilder, element, ReadWriteAccessDetector.Access.Write, name);
  }

  private Instruction readWriteAccess(@NotNull PsiElement element, @Nullable String name) {
    return new JSReadWriteInstruction(myBuilder, element, ReadWriteAccessDetector.Access.ReadWrite, name);
  }

  /**
   * startNode creates a node for the element, links it from the current instruction and makes it
   * current.
   */
  @NotNull
  private Instruction addNode(@NotNull PsiElement expr) {
    return myBuilder.startNode(expr);
  }

  /**
   * Recognizes only boolean literals after removing parentheses and maps their value through
   * ConditionState.toCondition; `(true)` is recognized, while `!false`, `1` and `x` give UNKNOWN.
   */
  @NotNull
  private static JSConditionInstruction.ConditionState evaluateCondition(@Nullable JSExpression condition) {
    if (condition == null) {
      return UNKNOWN;
    }

    JSExpression expression = JSUtils.unparenthesize(condition);

    if (expression instanceof JSLiteralExpression && ((JSLiteralExpression)expression).isBooleanLiteral()) {
      Object value = ((JSLiteralExpression)expression).getValue();
      return value instanceof Boolean ? JSConditionInstruction.ConditionState.toCondition(((Boolean)value).booleanValue()) : UNKNOWN;
    }

    return UNKNOWN;
  }

  /**
   * One stack entry: the targets for the true and the false outcome of the condition being walked.
   */
  private static final class ConditionFlow {
    @NotNull private final Instruction myTrueInstruction;
    @NotNull private final Instruction myFalseInstruction;

    private ConditionFlow(@NotNull Instruction trueInstruction, @NotNull Instruction falseInstruction) {
      myTrueInstruction = trueInstruction;
      myFalseInstruction = falseInstruction;
    }
  }

  /**
   * Jump destinations for one statement: where continue goes, null when continue is not allowed,
   * and where break goes.
   */
  private static final class BreakContinueFlow {
    @Nullable private final Instruction continueInstruction;
    @NotNull private final Instruction endInstruction;

    private BreakContinueFlow(@Nullable Instruction continueInstruction, @NotNull Instruction breakInstruction) {
      this.continueInstruction = continueInstruction;
      this.endInstruction = breakInstruction;
    }
  }


  /**
   * An enclosing try part kept on myTryTargets; join routes an abrupt exit into its handler.
   */
  private static abstract class TryPartFlow {
    @NotNull protected final JSTryStatement myTryStatement;

    private TryPartFlow(@NotNull JSTryStatement node) {
      myTryStatement = node;
    }

    protected abstract void join(@NotNull Instruction fromInstruction, @NotNull ControlFlowBuilder builder);
  }

  /**
   * Handler for a try with finally: exits enter the finally block, and the end instruction is
   * where control leaves that block again.
   */
  private static final class TryFinallyFlow extends TryPartFlow {
    @NotNull private final JSFinallyEntryInstruction myFinallyEntryInstruction;
    @NotNull private final JSFinallyEndInstruction myFinallyEndInstruction;

    private TryFinallyFlow(@NotNull JSTryStatement node,
                           @NotNull JSFinallyEntryInstruction finallyEntryInstruction,
                           @NotNull JSFinallyEndInstruction finallyBlockEndInstruction) {
      super(node);
      myFinallyEntryInstruction = finallyEntryInstruction;
      myFinallyEndInstruction = finallyBlockEndInstruction;
    }

    @Override
    protected void join(@NotNull Instruction fromInstruction, @NotNull ControlFlowBuilder builder) {
      builder.addEdge(fromInstruction, myFinallyEntryInstruction);
    }
  }

  /**
   * Handler for a try with catch blocks: an exit may enter any of them, so join links to every
   * catch entry.
   */
  private static final class TryCatchFlow extends TryPartFlow {
    @NotNull private final List<JSCatchEntryInstruction> myCatchEntries;

    private TryCatchFlow(@NotNull JSTryStatement node, @NotNull List<JSCatchEntryInstruction> entries) {
      super(node);
      myCatchEntries = entries;
    }

    @Override
    protected void join(@NotNull Instruction fromInstruction, @NotNull ControlFlowBuilder builder) {
      for (JSCatchEntryInstruction catchEntryInstruction : myCatchEntries) {
        builder.addEdge(fromInstruction, catchEntryInstruction);
      }
    }
  }

  /**
   * The graph under construction, shared by all visit methods and open to subclasses.
   */
  @NotNull protected final ControlFlowBuilder myBuilder = new JSInnerControlFlowBuilder();

  /**
   * The top entry holds the targets for the condition currently being walked.
   */
  @NotNull private final Stack<ConditionFlow> myConditionTargets = new Stack<>();
  /**
   * Used as a stack with push and pop at the head, so the head is always the innermost try part.
   */
  @NotNull private final Deque<TryPartFlow> myTryTargets = new ArrayDeque<>();

  /**
   * Entries exist only while their statement is being walked.
   */
  @NotNull private final Map<PsiElement, BreakContinueFlow> myJumpTargets = new HashMap<>();

  /**
   * Walks the scope and then completes the graph from the same builder, so the result holds
   * everything emitted during the walk.
   */
  @NotNull
  public final ControlFlow buildControlFlow(@NotNull final JSControlFlowScope codeFragment) {
    doBuild(codeFragment);
    return myBuilder.completeControlFlow();
  }

  /**
   * Runs the same walk but returns the builder without completing it.
   */
  @TestOnly
  @NotNull
  public final ControlFlowBuilder buildControlFlowAndGetBuilder(@NotNull JSControlFlowScope codeFragment) {
    doBuild(codeFragment);
    return myBuilder;
  }

  /**
   * visitFor drives the walk from the scope; the asserts check that every condition target, try
   * part and jump target added during the walk was removed.
   */
  protected void doBuild(@NotNull JSControlFlowScope codeFragment) {
    myBuilder.visitFor(this, codeFragment);
    assert myConditionTargets.isEmpty();
    assert myTryTargets.isEmpty();
    assert myJumpTargets.isEmpty();
  }
}
