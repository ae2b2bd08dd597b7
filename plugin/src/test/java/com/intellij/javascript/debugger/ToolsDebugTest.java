package com.intellij.javascript.debugger;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.jetbrains.debugger.wip.ChromeDebugProcessKtKt;
import com.jetbrains.debugger.wip.WipExceptionThrown;
import com.jetbrains.debugger.wip.WipLogEntry;
import org.jetbrains.wip.RequestInfo;
import org.jetbrains.wip.protocol.log.LogEntryValue;
import org.jetbrains.wip.protocol.network.RequestValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.io.JsonReaderEx;
import org.jetbrains.wip.protocol.ProtocolResponseReader;
import org.jetbrains.wip.protocol.WipRequest;
import org.jetbrains.wip.protocol.debugger.DebuggerKt;
import org.jetbrains.wip.protocol.debugger.Location;
import org.jetbrains.wip.protocol.debugger.PausedEventData;
import org.jetbrains.wip.protocol.debugger.ScriptFailedToParseEventData;
import org.jetbrains.wip.protocol.debugger.ScriptParsedEventData;
import org.jetbrains.wip.protocol.debugger.SetBreakpointByUrlResult;
import org.jetbrains.wip.protocol.debugger.State;
import org.jetbrains.wip.protocol.runtime.CallFrameValue;
import org.jetbrains.wip.protocol.runtime.ExceptionDetailsValue;
import org.jetbrains.wip.protocol.runtime.ExceptionThrownEventData;
import org.jetbrains.wip.protocol.runtime.RemoteObjectValue;
import org.jetbrains.wip.protocol.runtime.StackTraceValue;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The JavaScript debugger's protocol: each command builder names its protocol method and writes its
 * parameters, leaving out the optional ones that keep their unset value; each event type goes by the
 * protocol event name; a thrown exception prints as text, a link and its stack frames; console
 * events repeat one another by a few fields only.
 */
class ToolsDebugTest {
  @Test
  void breakpointByUrlWritesLineAndUrlAndLeavesUnsetColumnOut() {
    WipRequest<SetBreakpointByUrlResult> request =
      DebuggerKt.SetBreakpointByUrl(5, "http://localhost:63342/app.js", null, -1, null);
    assertEquals("Debugger.setBreakpointByUrl", request.getMethod());
    assertEquals(Map.of("lineNumber", 5, "url", "http://localhost:63342/app.js"), request.getParams());

    // 0 is the first column, not the unset one: it must be sent; line 0 likewise.
    Map<String, Object> params = DebuggerKt.SetBreakpointByUrl(0, null, "app\\.js$", 0, "x > 1").getParams();
    // Map.of compares as a set of entries, so the order in which the builder adds keys does not
    // matter here, only which keys are present.
    assertEquals(Map.of("lineNumber", 0, "urlRegex", "app\\.js$", "columnNumber", 0, "condition", "x > 1"), params);
  }

  @Test
  void optionalFlagsAndObjectsAreSentOnlyWhenGiven() {
    // Only one flag is true. The expected map holds only silent next to the two required strings,
    // so the false flags and the null argument are never written.
    Map<String, Object> evaluate = DebuggerKt.EvaluateOnCallFrame("frame:1", "a + b", null, false, true, false, false, false).getParams();
    assertEquals(Map.of("callFrameId", "frame:1", "expression", "a + b", "silent", true), evaluate);

    Location start = new Location() {};
    WipRequest<?> possible = DebuggerKt.GetPossibleBreakpoints(start, null, false);
    assertEquals("Debugger.getPossibleBreakpoints", possible.getMethod());
    assertSame(start, possible.getParams().get("start"));
    // The key set is copied to a list to show that start is the only parameter. The null end and
    // the false flag add no keys.
    assertEquals(List.of("start"), List.copyOf(possible.getParams().keySet()));

    // The pause-on-exceptions state has no default: even the initial state none is sent.
    assertEquals(Map.of("state", "none"), DebuggerKt.SetPauseOnExceptions(State.NONE).getParams());
    // A command without parameters still yields a map, here an empty one.
    assertTrue(DebuggerKt.Resume().getParams().isEmpty());
  }

  @Test
  void eventTypesGoByProtocolNameAndHandTheBodyToTheReader() {
    JsonReaderEx body = new JsonReaderEx();
    // A proxy that answers null to every call serves only as an identity for the assertSame below.
    PausedEventData paused = (PausedEventData)java.lang.reflect.Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[]{PausedEventData.class}, (proxy, method, args) -> null);
    // Only the paused reader returns a value. The other two throw, so a TYPE that dispatched to
    // the wrong read method would fail the test.
    ProtocolResponseReader reader = new ProtocolResponseReader() {
      @Override public @NotNull PausedEventData readDebuggerPausedEventData(@NotNull JsonReaderEx reader) {
        assertSame(body, reader);
        return paused;
      }
      @Override public @NotNull ScriptParsedEventData readDebuggerScriptParsedEventData(@NotNull JsonReaderEx reader) {
        throw new AssertionError("scriptParsed read for another event");
      }
      @Override public @NotNull ScriptFailedToParseEventData readDebuggerScriptFailedToParseEventData(@NotNull JsonReaderEx reader) {
        throw new AssertionError("scriptFailedToParse read for another event");
      }
    };
    assertEquals("Debugger.paused", PausedEventData.TYPE.getProtocolName());
    assertEquals("Debugger.scriptParsed", ScriptParsedEventData.TYPE.getProtocolName());
    assertEquals("Debugger.scriptFailedToParse", ScriptFailedToParseEventData.TYPE.getProtocolName());
    // read passes the body reader on unchanged, which the override checks with assertSame, and it
    // returns exactly the reader's result.
    assertSame(paused, PausedEventData.TYPE.read(reader, body));
  }

  @Test
  void thrownExceptionPrintsFirstDescriptionLineLinkAndFramesWithZeroBasedLines() {
    List<String> out = new java.util.ArrayList<>();
    ExceptionDetailsValue details = details("Uncaught TypeError", "TypeError: x is undefined\n    at f (app.js:3:5)",
                                            "http://localhost:8080/app.js", 2, 4,
                                            List.of(frame("", "http://localhost:8080/app.js", 3), frame("main", "http://localhost:8080/main.js", 10)));
    // The details come through a supplier. The console records frame function names and tabs
    // ("print"), and the printer records everything else.
    new WipExceptionThrown(() -> details).print(console(out), printer(out));
    assertEquals(List.of("text Uncaught TypeError", "text  TypeError: x is undefined", "link http://localhost:8080/app.js 2:4  true", "nl",
                         "in", "indent", "print (anonymous function)", "print \t", "frame 7 http://localhost:8080/app.js 2:0 ", "nl",
                         "indent", "print main", "print \t", "frame 7 http://localhost:8080/main.js 9:0 main", "nl", "out"), out);

    // No URL: no link; a first frame of "undefined" URL: no trace at all.
    out.clear();
    // No description, so the exception is null. No URL, so there is no link. The single frame's
    // URL is the text "undefined".
    ExceptionDetailsValue bare = details("Uncaught 1", null, null, 0, 0, List.of(frame("f", "undefined", 1)));
    new WipExceptionThrown(() -> bare).print(console(out), printer(out));
    assertEquals(List.of("text Uncaught 1", "nl"), out);
  }

  @Test
  void logEntryPrintsFailedRequestOrTextWithLinkAtPreviousLine() {
    List<String> out = new java.util.ArrayList<>();
    // A NETWORK source at ERROR level, with a URL matching the request's URL.
    LogEntryValue failed = entry(LogEntryValue.Source.NETWORK, LogEntryValue.Level.ERROR, "http://localhost/x.js");
    // RequestValue is built from method and URL only; the second constructor argument is left
    // null.
    RequestInfo request = new RequestInfo(new RequestValue() {
      @Override public @NotNull String method() { return "GET"; }
      @Override public @NotNull String url() { return "http://localhost/x.js"; }
    }, null);
    request.setStatusCode(404);
    request.setStatusText("Not Found");
    new WipLogEntry(failed, request).print(console(out), printer(out));
    assertEquals(List.of("error GET", "error  ", "browser http://localhost/x.js", "error  ", "error 404", "error  (", "error Not Found", "error )",
                         "link http://localhost/x.js 4:0 null false", "nl"), out);

    out.clear();
    request.setFailed(true);
    request.setFailDescription("net::ERR_FAILED");
    new WipLogEntry(failed, request).print(console(out), printer(out));
    // Once the request is marked failed, the slot that held the status code (index 4) holds the
    // failure description instead.
    assertEquals("error net::ERR_FAILED", out.get(4));

    // Not from the network: text, a script link one line up, no trace below an INFO entry.
    out.clear();
    new WipLogEntry(entry(LogEntryValue.Source.OTHER, LogEntryValue.Level.INFO, "http://localhost/x.js"), null).print(console(out), printer(out));
    assertEquals(List.of("text text", "link http://localhost/x.js 4:0 null true", "nl"), out);

    // A network entry without request info: its text and a plain link to its URL.
    out.clear();
    new WipLogEntry(failed, null).print(console(out), printer(out));
    // Without request info, the link carries -1 for both line and column instead of the entry's
    // line.
    assertEquals(List.of("text text", "link http://localhost/x.js -1:-1 null false", "nl"), out);
  }

  private static LogEntryValue entry(LogEntryValue.Source source, LogEntryValue.Level level, String url) {
    return new LogEntryValue() {
      @Override public @NotNull Source source() { return source; }
      @Override public @NotNull Level level() { return level; }
      @Override public @NotNull String text() { return "text"; }
      @Override public String getUrl() { return url; }
      @Override public int getLineNumber() { return 5; }
      @Override public StackTraceValue getStackTrace() { return null; }
    };
  }

  @Test
  void exceptionEventsRepeatOneAnotherByPositionAndTextOnly() {
    // first and sameWithOtherDescription differ only in description and in empty versus null
    // frames; otherColumn differs only in column 2 versus 3.
    ExceptionThrownEventData first = () -> details("Uncaught E", "E: one", "http://localhost/a.js", 1, 2, List.of());
    ExceptionThrownEventData sameWithOtherDescription = () -> details("Uncaught E", "E: two", "http://localhost/a.js", 1, 2, null);
    ExceptionThrownEventData otherColumn = () -> details("Uncaught E", "E: one", "http://localhost/a.js", 1, 3, List.of());
    assertTrue(ChromeDebugProcessKtKt.messagesEquals(first, sameWithOtherDescription));
    assertFalse(ChromeDebugProcessKtKt.messagesEquals(first, otherColumn));
    // A non-event argument is never equal, not even to a string equal to the event's text.
    assertFalse(ChromeDebugProcessKtKt.messagesEquals(first, "Uncaught E"));
    // Two equal strings still compare false, so equality holds only between two exception events.
    assertFalse(ChromeDebugProcessKtKt.messagesEquals("same", "same"));
  }

  /**
   * A null description gives a null exception object, and null frames give a null stack trace
   * rather than an empty one. Otherwise the stack trace is a lambda that returns the given list.
   */
  private static ExceptionDetailsValue details(String text, String description, String url, int line, int column, List<CallFrameValue> frames) {
    return new ExceptionDetailsValue() {
      @Override public @NotNull String text() { return text; }
      @Override public RemoteObjectValue getException() {
        return description == null ? null : new RemoteObjectValue() {
          @Override public Object value() { return null; }
          @Override public String getDescription() { return description; }
        };
      }
      @Override public StackTraceValue getStackTrace() { return frames == null ? null : () -> frames; }
      @Override public String getUrl() { return url; }
      @Override public int getLineNumber() { return line; }
      @Override public int getColumnNumber() { return column; }
    };
  }

  /**
   * Each frame has scriptId "7" and column 0, so only the function name, URL and line vary between
   * frames.
   */
  private static CallFrameValue frame(String functionName, String url, int lineNumber) {
    return new CallFrameValue() {
      @Override public @NotNull String functionName() { return functionName; }
      @Override public @NotNull String scriptId() { return "7"; }
      @Override public @NotNull String url() { return url; }
      @Override public int getLineNumber() { return lineNumber; }
      @Override public int getColumnNumber() { return 0; }
    };
  }

  /**
   * Only print is overridden, and every call records "print " plus the text, whatever the content
   * type.
   */
  private static ConsoleView console(List<String> out) {
    return new ConsoleView() {
      @Override public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) { out.add("print " + text); }
    };
  }

  /**
   * Both append overloads record "text", so the content type is not visible in the log. File links
   * record as "frame" with the script id, and added links record as "link" with function name and
   * script flag.
   */
  private static ConsoleMessageBuilder printer(List<String> out) {
    return new ConsoleMessageBuilder() {
      @Override public void append(@NotNull String text) { out.add("text " + text); }
      @Override public void append(@NotNull String text, @NotNull ConsoleViewContentType contentType) { out.add("text " + text); }
      @Override public void appendError(@NotNull String text) { out.add("error " + text); }
      @Override public void newLine() { out.add("nl"); }
      @Override public void indentIn() { out.add("in"); }
      @Override public void indentOut() { out.add("out"); }
      @Override public void printIndent() { out.add("indent"); }
      @Override public void printFileLink(@NotNull String scriptId, @NotNull String url, int line, int column, String functionName) {
        out.add("frame " + scriptId + " " + url + " " + line + ":" + column + " " + functionName);
      }
      @Override public void addFileLink(@NotNull String url, int line, int column, String functionName, boolean isScript) {
        out.add("link " + url + " " + line + ":" + column + " " + functionName + " " + isScript);
      }
      @Override public void printBrowserLink(@NotNull String url) { out.add("browser " + url); }
    };
  }
}
