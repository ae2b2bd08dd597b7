/*
 * Evaluates JavaScript expressions for one indexed PSI file against a running trace session and
 * shows the results as debugger values. MyEvaluator maps a source offset to a PSI element and
 * wraps it in a FunctionContext map. It then calls evaluate, which builds an object request and
 * sends it through evaluateExpression. That method adds the function id, function count and file
 * path, then waits on a pooled thread for the session callback, up to the request timeout. Once
 * cache has stored a non-null result, every later request gets that result without contacting the
 * session. Values are built by TraceValueManager, and MyDebuggerViewSupport shows Buffer objects
 * with their length.
 */
package com.intellij.javascript.trace.debugger;

import com.intellij.icons.AllIcons;
import com.intellij.internal.statistic.UsageTrigger;
import com.intellij.javascript.debugger.JavaScriptDebuggerEvaluator;
import com.intellij.javascript.trace.debugger.values.TraceObjectWithLength;
import com.intellij.javascript.trace.debugger.values.TraceValueManager;
import com.intellij.javascript.trace.execution.common.ContextMetadata;
import com.intellij.javascript.trace.execution.common.IndexedPsiFile;
import com.intellij.javascript.trace.execution.common.PropertyMetadata;
import com.intellij.javascript.trace.execution.common.TraceSession;
import com.intellij.javascript.trace.execution.evaluation.ExpressionEvaluationRequest;
import com.intellij.javascript.trace.execution.evaluation.ExpressionEvaluationResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ThreeState;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.containers.HashMap;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;
import org.jetbrains.debugger.BasicDebuggerViewSupport;
import org.jetbrains.debugger.DebuggerViewSupport;
import org.jetbrains.debugger.EvaluateContext;
import org.jetbrains.debugger.EvaluateResult;
import org.jetbrains.debugger.MemberFilter;
import org.jetbrains.debugger.Scope;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariableContext;
import org.jetbrains.debugger.Vm;
import org.jetbrains.debugger.values.ObjectValue;
import org.jetbrains.debugger.values.ValueType;

public class ExpressionEvaluator implements VariableContext, EvaluateContext, TraceSessionEvaluator {
  private final String myFilePath;
  private final TraceSession mySession;
  /**
   * Set through cache; while it is non-null, evaluateExpression skips the session and resolves
   * with it directly.
   */
  private ExpressionEvaluationResult myCachedResult;
  private final IndexedPsiFile myFile;
  private static final Logger LOG = Logger.getInstance(ExpressionEvaluator.class);

  /**
   * The url is kept as the file path that evaluateExpression attaches to each outgoing request.
   */
  public ExpressionEvaluator(TraceSession session, IndexedPsiFile file, String url) {
    UsageTrigger.trigger("spy.js.evaluator.create");
    myFile = file;
    mySession = session;
    myFilePath = url;
  }

  @Nullable
  @Override
  public Vm getVm() {
    // No VM backs this context; values come only from the trace session.
    return null;
  }

  /**
   * Adapts the evaluator to the XDebugger API, where expressions arrive with a source position
   * instead of a context map.
   */
  static class MyEvaluator extends JavaScriptDebuggerEvaluator {
    private final ExpressionEvaluator expressionEvaluator;

    public MyEvaluator(@NotNull ExpressionEvaluator expressionEvaluator) {
      super(expressionEvaluator);
      this.expressionEvaluator = expressionEvaluator;
    }

    @Override
    @NotNull
    protected Promise<EvaluateResult> evaluate(@NotNull String expression, @Nullable XSourcePosition expressionPosition) {
      if (expressionPosition == null) {
        return Promises.rejectedPromise("No source position specified");
      }
      // The PSI element at the caret offset becomes the function context, which is later resolved
      // to a trace function id.
      PsiElement element = expressionEvaluator.myFile.getPsiFile().findElementAt(expressionPosition.getOffset());
      return element == null ? Promises.rejectedPromise("No source position specified")
          : expressionEvaluator.evaluate(expression, createFunctionContext(element), false);
    }

    /**
     * Builds a one-entry map under FUNCTION_CONTEXT, the shape that getFunctionContext expects.
     */
    private static Map<String, Object> createFunctionContext(@NotNull PsiElement position) {
      Map<String, Object> result = new HashMap<>();
      result.put(FunctionContext.FUNCTION_CONTEXT, new FunctionContext(position));
      return result;
    }
  }

  @Override
  public void cache(ExpressionEvaluationResult result) {
    myCachedResult = result;
  }

  @Override
  public Promise<ExpressionEvaluationResult> evaluateExpression(ExpressionEvaluationRequest request) {
    if (myCachedResult != null) {
      LOG.info("Cached evaluation result returned");
      return Promise.resolve(myCachedResult);
    }
    // An element that maps to no traced function still resolves the promise, with an empty result
    // (null value, no properties) instead of a rejection.
    Integer function = myFile.getFunctionId(request.getContext());
    if (function == null) {
      LOG.info("Trace function id for PSI element not found");
      return Promise.resolve(new ExpressionEvaluationResult(null, new PropertyMetadata[0], false, true));
    }
    // The caller's request object is filled in place before it is sent, so the session sees the
    // id, the function count and the path.
    request.setFunctionId(function);
    request.setTotalNumberOfFunctions(myFile.getFunctionNumber());
    request.setFile(myFilePath);
    return evaluateExpression(mySession, request);
  }

  @NotNull
  private static Promise<ExpressionEvaluationResult> evaluateExpression(final TraceSession session,
                                                                        final ExpressionEvaluationRequest request) {
    // Returned at once; it is resolved from the pooled thread, so callers never block here.
    final AsyncPromise<ExpressionEvaluationResult> result = new AsyncPromise<>();
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {

      // Default answer (null value, no properties) kept if the session callback does not arrive
      // before the timeout.
      final ExpressionEvaluationResult[] value = {new ExpressionEvaluationResult(null, new PropertyMetadata[0], false, false)};
      final Semaphore semaphore = new Semaphore();
      boolean done = false;

      @Override
      public void run() {
        // The permit is taken before the request is sent, so waitFor blocks until the callback
        // calls up; without it, waitFor would return immediately.
        semaphore.down();
        session.evaluateExpression(request, evaluationResult -> {
          value[0] = evaluationResult;
          done = true;
          semaphore.up();
        });
        // wait for the session callback; on timeout the default empty result is used
        semaphore.waitFor(request.getTimeout());
        // The promise is resolved even on timeout, using the default value; a callback arriving
        // later still writes value[0], but the promise is already settled.
        if (!done) {
          LOG.info("Expression evaluation was not finished in time");
        }
        result.setResult(value[0]);
      }
    });
    return result;
  }

  @Override
  public ContextMetadata getContextMetadata(String context) {
    return mySession.getContextMetadata(context);
  }

  @Override
  public boolean isReadyToEvaluate() {
    // Evaluation is offered only while the session is running and not yet loaded.
    return !mySession.isLoaded() && mySession.isRunning();
  }

  @NotNull
  public PsiFile getFile() {
    return myFile.getPsiFile();
  }

  /**
   * Returns null when the file has no index or its evaluator is not ready, which callers can take
   * as "no evaluation here".
   */
  @Nullable
  public static XDebuggerEvaluator getDebuggerEvaluator(Project project, PsiFile file) {
    IndexedPsiFile indexedPsiFile = IndexedPsiFile.getIndexedPsiFile(project, file, true);
    if (indexedPsiFile == null) return null;
    ExpressionEvaluator evaluator = indexedPsiFile.getEvaluator();
    return evaluator.isReadyToEvaluate()? new MyEvaluator(evaluator) : null;
  }

  /**
   * Unlike getDebuggerEvaluator, this does not check isReadyToEvaluate.
   */
  @Nullable
  public static TraceSessionEvaluator getRemoteEvaluator(Project project, PsiFile file) {
    IndexedPsiFile indexedPsiFile = IndexedPsiFile.getIndexedPsiFile(project, file, true);
    if (indexedPsiFile == null) return null;
    return indexedPsiFile.getEvaluator();
  }

  /**
   * Requires a map holding a FunctionContext under FUNCTION_CONTEXT; a null map or a missing entry
   * throws NullPointerException.
   */
  private static PsiElement getFunctionContext(final Map<String, ?> additionalContext) {
    return ((FunctionContext) additionalContext.get(FunctionContext.FUNCTION_CONTEXT)).getPosition();
  }

  @NotNull
  @Override
  public Promise<EvaluateResult> evaluate(@NotNull final String expression, @Nullable final Map<String, ?> additionalContext, boolean enableBreak) {
    final PsiElement functionContext = getFunctionContext(additionalContext);
    // The value is wrapped by a TraceValueManager bound to the same PSI position, so nested
    // properties can be fetched for that function context.
    return evaluateExpression(ExpressionEvaluationRequest.createObjectRequest(functionContext, expression)).then(evaluationResult -> {
      return new EvaluateResult(new TraceValueManager(this, functionContext).createValue(expression, evaluationResult.getValue()), false);
    });
  }

  @NotNull
  @Override
  public EvaluateContext withValueManager(@NotNull String objectGroup) {
      // These members of the debugger contexts are not supported and fail fast if called.
      throw new UnsupportedOperationException();
  }

  @NotNull
  @Override
  public Promise<?> refreshOnDone(@NotNull Promise<?> promise) {
    throw new UnsupportedOperationException();
  }

  /**
   * Nothing is released; the cached result stays in place.
   */
  @Override
  public void releaseObjects() {
  }

  @NotNull
  @Override
  public EvaluateContext getEvaluateContext() {
    return this;
  }

  @Nullable
  @Override
  public String getVariableName() {
    return null;
  }

  @Nullable
  @Override
  public VariableContext getParent() {
    return null;
  }

  @Override
  public boolean watchableAsEvaluationExpression() {
    return false;
  }

  @NotNull
  @Override
  public DebuggerViewSupport getViewSupport() {
    // A new view support object is created on every call.
    return new MyDebuggerViewSupport();
  }

  @NotNull
  @Override
  public Promise<MemberFilter> getMemberFilter() {
    throw new UnsupportedOperationException();
  }

  @Nullable
  @Override
  public Scope getScope() {
    return null;
  }

  private static class MyDebuggerViewSupport extends BasicDebuggerViewSupport {
    /**
     * Only objects whose class name is listed here get the length-style presentation.
     */
    private static final List<String> LENGTH_AVAILABLE_TYPES = Collections.singletonList("Buffer");
    @Override
    public void computeObjectPresentation(
      @NotNull final ObjectValue value,
      @NotNull Variable variable,
      @NotNull VariableContext context,
      @NotNull XValueNode node,
      @NotNull Icon icon) {
      // Both the class name and a known length are required. For example, a Buffer of length 16
      // renders as "Buffer[16]". The node can be expanded unless hasProperties is NO, so an
      // unknown answer still allows expansion.
      if (LENGTH_AVAILABLE_TYPES.contains(value.getClassName()) && value instanceof TraceObjectWithLength) {
        node.setPresentation(icon, new XValuePresentation() {
          @Override
          public void renderValue(@NotNull XValueTextRenderer renderer) {
            renderer.renderSpecialSymbol(value.getClassName() + "[");
            renderer.renderSpecialSymbol(Integer.toString(((TraceObjectWithLength) value).getLength()));
            renderer.renderSpecialSymbol("]");
          }
        }, value.hasProperties() != ThreeState.NO);
      } else {
        // Function values get the function node icon; all other objects keep the icon passed in.
        super.computeObjectPresentation(value, variable, context, node, (value.getType() == ValueType.FUNCTION? AllIcons.Nodes.Function : icon));
      }
    }
  }

  /**
   * Carries the PSI position through the generic additionalContext map of evaluate.
   */
  private static class FunctionContext {
    private final PsiElement myPosition;
    private static final String FUNCTION_CONTEXT = "function_context";

    private FunctionContext(PsiElement position) {
      myPosition = position;
    }

    public PsiElement getPosition() {
      return myPosition;
    }
  }
}
