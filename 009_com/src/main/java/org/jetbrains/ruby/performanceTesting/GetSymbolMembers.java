/*
 * Looks up a Ruby constant by the fully qualified name given in the command options, builds its
 * type, collects all of its members, records the member count on a tracing span and reports the
 * count and elapsed time to the playback context. All work runs inside one read action, with the
 * current tracing context carried in. Optional cache clearing happens before timing starts. An
 * ActionCallback, marked done once the span block finishes, is turned into the returned promise.
 */
package org.jetbrains.ruby.performanceTesting;

import com.intellij.diagnostic.telemetry.TraceUtil;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.intellij.openapi.util.ActionCallback;
import com.jetbrains.performancePlugin.PerformanceTestSpan;
import com.jetbrains.performancePlugin.utils.ActionCallbackProfilerStopper;
import com.sampullara.cli.Argument;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.Types;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.Symbol;
import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.structure.SymbolUtil;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RType;
import org.jetbrains.plugins.ruby.ruby.codeInsight.types.RTypeFactory;

public class GetSymbolMembers extends RubyAbstractCommand<GetSymbolMembers.Options> {
  public static final String PREFIX = "%rubyGetSymbolMembers";
  public static final String SPAN_NAME = "getSymbolMembers";

  public static class Options {
    @Argument
    public String fqn;
    @Argument
    public boolean clearCache;
  }

  public GetSymbolMembers(@NotNull String text, int line) {
    super(text, line, PREFIX, new Options(), false);
  }

  @Override
  protected @NotNull Promise<Object> _execute(final @NotNull PlaybackContext context) {
    ActionCallback actionCallback = new ActionCallbackProfilerStopper();
    Application application = ApplicationManager.getApplication();
    // Wrapping with the current tracing context lets the span opened inside the read action nest
    // under the caller's active span.
    application.runReadAction(Context.current().wrap(() -> {
      Options options = getOptions();
      if (options.clearCache) {
        clearCaches(context.getProject());
      }
      TraceUtil.runWithSpanThrows(PerformanceTestSpan.TRACER, SPAN_NAME, (Span span) -> {
        long timeStarted = System.currentTimeMillis();
        // The whole fqn option string goes to the FQN builder as the only element of a one-element
        // list.
        Symbol constantSymbol = SymbolUtil.findConstantByFQN(context.getProject(),
                                                             Types.MODULE_OR_CLASS_OR_CONSTANT,
                                                             FQN.Builder.create(Collections.singletonList(options.fqn), false),
                                                             null);
        RType rType = RTypeFactory.createTypeBySymbol(constantSymbol);
        // With the ACCEPT_ALL filter no member is excluded, so the size reported below counts
        // every member the type returns.
        Collection<? extends Symbol> members = rType.getMembers(Symbol.Filter.ACCEPT_ALL, null);
        span.setAttribute("number", members.size());
        // The elapsed milliseconds cover the lookup, the type creation and the member collection,
        // but not the cache clearing.
        context.message(String.format("Got %d for %s with %dms", members.size(), options.fqn, System.currentTimeMillis() - timeStarted),
                        getLine());
      });
      // This runs only after the span block returns, so the promise resolves after the message has
      // been sent.
      actionCallback.setDone();
    }));
    return Promises.toPromise(actionCallback);
  }
}
