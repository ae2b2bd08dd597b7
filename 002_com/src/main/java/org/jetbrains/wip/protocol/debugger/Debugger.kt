package org.jetbrains.wip.protocol.debugger

import org.jetbrains.jsonProtocol.writeBoolean
import org.jetbrains.jsonProtocol.writeEnum
import org.jetbrains.jsonProtocol.writeInt
import org.jetbrains.jsonProtocol.writeString
import org.jetbrains.wip.protocol.WipRequest
import org.jetbrains.wip.protocol.runtime.CallArgument

/**
 * Method strings such as "Debugger.enable" are sent as the protocol method name and must match it
 * exactly, including case.
 */
fun Enable() = WipRequest<Unit>("Debugger.enable")

fun Disable() = WipRequest<Unit>("Debugger.disable")

/**
 * Activates / deactivates all breakpoints on the page.
 */
fun SetBreakpointsActive(active: Boolean): WipRequest<Unit> {
  // Every builder here follows one shape: create the request named after the protocol method,
  // write each parameter under its protocol key, and return the request without sending it. The
  // type argument is the result type expected for the reply, and Unit where no reply data is used.
  val _m = WipRequest<Unit>("Debugger.setBreakpointsActive")
  _m.writeBoolean("active", active)
  return _m
}

/**
 * Makes page not interrupt on any pauses (breakpoint, exception, dom exception etc).
 */
fun SetSkipAllPauses(skip: Boolean): WipRequest<Unit> {
  val _m = WipRequest<Unit>("Debugger.setSkipAllPauses")
  _m.writeBoolean("skip", skip)
  return _m
}

/**
 * Sets JavaScript breakpoint at given location specified either by URL or URL regex. Once this command is issued, all
 * existing parsed scripts will have breakpoints resolved and returned in `locations` property. Further matching script
 * parsing will result in subsequent `breakpointResolved` events issued. This logical breakpoint will survive page
 * reloads.
 * @property lineNumber Line number to set breakpoint at.
 * @property url URL of the resources to set breakpoint on.
 * @property urlRegex Regex pattern for the URLs of the resources to set breakpoints on. Either `url` or `urlRegex` must
 * be specified.
 * @property columnNumber Offset in the line to set breakpoint at.
 * @property condition Expression to use as a breakpoint condition. When specified, debugger will only stop on the
 * breakpoint if this expression evaluates to true.
 */
fun SetBreakpointByUrl(lineNumber: Int, url: CharSequence? = null, urlRegex: CharSequence? = null, columnNumber: Int = -1, condition: CharSequence? = null): WipRequest<SetBreakpointByUrlResult> {
  // lineNumber has no default, so it is always written. The other four parameters are optional.
  val _m = WipRequest<SetBreakpointByUrlResult>("Debugger.setBreakpointByUrl")
  _m.writeInt("lineNumber", lineNumber)
  // For optional parameters the last argument repeats the Kotlin default (null or -1). Keep the
  // two equal when changing either. At least one of url and urlRegex is expected.
  _m.writeString("url", url, null)
  _m.writeString("urlRegex", urlRegex, null)
  // -1 marks an unset column. 0 is a real first column, so it cannot serve as the unset value.
  _m.writeInt("columnNumber", columnNumber, -1)
  _m.writeString("condition", condition, null)
  return _m
}

/**
 * Sets JavaScript breakpoint at a given location.
 * @property condition Expression to use as a breakpoint condition. When specified, debugger will only stop on the
 * breakpoint if this expression evaluates to true.
 */
fun SetBreakpoint(location: Location, condition: CharSequence? = null): WipRequest<SetBreakpointResult> {
  val _m = WipRequest<SetBreakpointResult>("Debugger.setBreakpoint")
  // location is written as a nested JSON object, not as a string.
  _m.writeMessage("location", location)
  _m.writeString("condition", condition, null)
  return _m
}

/**
 * Removes JavaScript breakpoint.
 */
fun RemoveBreakpoint(breakpointId: CharSequence): WipRequest<Unit> {
  val _m = WipRequest<Unit>("Debugger.removeBreakpoint")
  _m.writeString("breakpointId", breakpointId)
  return _m
}

/**
 * Returns possible locations for breakpoint. scriptId in start and end range locations should be the same.
 * @property start Start of range to search possible breakpoint locations in.
 * @property end End of range to search possible breakpoint locations in (excluding). When not specified, end of
 * scripts is used as end of range.
 * @property restrictToFunction Only consider locations which are in the same (non-nested) function as start.
 */
fun GetPossibleBreakpoints(start: Location, end: Location? = null, restrictToFunction: Boolean = false): WipRequest<GetPossibleBreakpointsResult> {
  val _m = WipRequest<GetPossibleBreakpointsResult>("Debugger.getPossibleBreakpoints")
  _m.writeMessage("start", start)
  // A null end means the range runs to the end of the script. A given end is exclusive, so start
  // 3:0 and end 5:0 cover lines 3 and 4 only. start and end must name the same script.
  _m.writeMessage("end", end)
  _m.writeBoolean("restrictToFunction", restrictToFunction, false)
  return _m
}

/**
 * Continues execution until specific location is reached.
 */
fun ContinueToLocation(location: Location): WipRequest<Unit> {
  val _m = WipRequest<Unit>("Debugger.continueToLocation")
  _m.writeMessage("location", location)
  return _m
}

/**
 * Steps over the statement.
 */
fun StepOver() = WipRequest<Unit>("Debugger.stepOver")

/**
 * Steps into the function call.
 */
fun StepInto() = WipRequest<Unit>("Debugger.stepInto")

/**
 * Steps out of the function call.
 */
fun StepOut() = WipRequest<Unit>("Debugger.stepOut")

/**
 * Stops on the next JavaScript statement.
 */
fun Pause() = WipRequest<Unit>("Debugger.pause")

/**
 * Steps into next scheduled async task if any is scheduled before next pause.
 * Returns success when async task is actually scheduled, returns error if no task were scheduled or another scheduleStepIntoAsync
 * was called.
 */
fun ScheduleStepIntoAsync() = WipRequest<Unit>("Debugger.scheduleStepIntoAsync")

/**
 * Resumes JavaScript execution.
 */
fun Resume() = WipRequest<Unit>("Debugger.resume")

/**
 * Searches for given string in script content.
 * @property scriptId Id of the script to search in.
 * @property query String to search for.
 * @property caseSensitive If true, search is case sensitive.
 * @property isRegex If true, treats string parameter as regex.
 */
fun SearchInContent(scriptId: CharSequence, query: CharSequence, caseSensitive: Boolean = false, isRegex: Boolean = false): WipRequest<SearchInContentResult> {
  val _m = WipRequest<SearchInContentResult>("Debugger.searchInContent")
  _m.writeString("scriptId", scriptId)
  _m.writeString("query", query)
  // Both flags default to false, which makes query a plain, case-insensitive text search.
  _m.writeBoolean("caseSensitive", caseSensitive, false)
  _m.writeBoolean("isRegex", isRegex, false)
  return _m
}

/**
 * Edits JavaScript source live.
 * @property scriptId Id of the script to edit.
 * @property scriptSource New content of the script.
 * @property dryRun If true the change will not actually be applied. Dry run may be used to get result
 * description without actually modifying the code.
 */
fun SetScriptSource(scriptId: CharSequence, scriptSource: CharSequence, dryRun: Boolean = false): WipRequest<SetScriptSourceResult> {
  val _m = WipRequest<SetScriptSourceResult>("Debugger.setScriptSource")
  _m.writeString("scriptId", scriptId)
  _m.writeString("scriptSource", scriptSource)
  // With dryRun true the backend only reports the outcome, and the running script is left
  // unchanged.
  _m.writeBoolean("dryRun", dryRun, false)
  return _m
}

/**
 * Restarts particular call frame from the beginning.
 */
fun RestartFrame(callFrameId: CharSequence): WipRequest<RestartFrameResult> {
  val _m = WipRequest<RestartFrameResult>("Debugger.restartFrame")
  _m.writeString("callFrameId", callFrameId)
  return _m
}

/**
 * Returns source for the script with given id.
 * @property scriptId Id of the script to get source for.
 */
fun GetScriptSource(scriptId: CharSequence): WipRequest<GetScriptSourceResult> {
  val _m = WipRequest<GetScriptSourceResult>("Debugger.getScriptSource")
  _m.writeString("scriptId", scriptId)
  return _m
}

/**
 * Defines pause on exceptions state. Can be set to stop on all exceptions, uncaught exceptions or
 * no exceptions. Initial pause on exceptions state is `none`.
 */
fun SetPauseOnExceptions(state: State): WipRequest<Unit> {
  val _m = WipRequest<Unit>("Debugger.setPauseOnExceptions")
  // The backend starts in the none state until this is sent. Each call defines the whole state, so
  // it does not add to an earlier one.
  _m.writeEnum("state", state)
  return _m
}

/**
 * Evaluates expression on a given call frame.
 * @property callFrameId Call frame identifier to evaluate on.
 * @property expression Expression to evaluate.
 * @property objectGroup String object group name to put result into (allows rapid releasing resulting object handles
 * using `releaseObjectGroup`).
 * @property includeCommandLineAPI Specifies whether command line API should be available to the evaluated expression, defaults
 * to false.
 * @property silent In silent mode exceptions thrown during evaluation are not reported and do not pause
 * execution. Overrides `setPauseOnException` state.
 * @property returnByValue Whether the result is expected to be a JSON object that should be sent by value.
 * @property generatePreview Whether preview should be generated for the result.
 * @property throwOnSideEffect Whether to throw an exception if side effect cannot be ruled out during evaluation.
 */
fun EvaluateOnCallFrame(callFrameId: CharSequence, expression: CharSequence, objectGroup: CharSequence? = null, includeCommandLineAPI: Boolean = false, silent: Boolean = false, returnByValue: Boolean = false, generatePreview: Boolean = false, throwOnSideEffect: Boolean = false): WipRequest<EvaluateOnCallFrameResult> {
  val _m = WipRequest<EvaluateOnCallFrameResult>("Debugger.evaluateOnCallFrame")
  _m.writeString("callFrameId", callFrameId)
  _m.writeString("expression", expression)
  // objectGroup lets every handle produced by this evaluation be released together later. Null
  // leaves the results ungrouped.
  _m.writeString("objectGroup", objectGroup, null)
  _m.writeBoolean("includeCommandLineAPI", includeCommandLineAPI, false)
  // silent suppresses exception reporting and pausing for this evaluation only, and it overrides
  // the SetPauseOnExceptions state.
  _m.writeBoolean("silent", silent, false)
  _m.writeBoolean("returnByValue", returnByValue, false)
  _m.writeBoolean("generatePreview", generatePreview, false)
  _m.writeBoolean("throwOnSideEffect", throwOnSideEffect, false)
  return _m
}

/**
 * Changes value of variable in a callframe. Object-based scopes are not supported and must be
 * mutated manually.
 * @property scopeNumber 0-based number of scope as was listed in scope chain. Only 'local', 'closure' and 'catch'
 * scope types are allowed. Other scopes could be manipulated manually.
 * @property variableName Variable name.
 * @property newValue New variable value.
 * @property callFrameId Id of callframe that holds variable.
 */
fun SetVariableValue(scopeNumber: Int, variableName: CharSequence, newValue: CallArgument, callFrameId: CharSequence): WipRequest<Unit> {
  val _m = WipRequest<Unit>("Debugger.setVariableValue")
  // scopeNumber is 0-based and is always written, so 0 selects the first scope listed in the
  // chain. Only local, closure and catch scopes are accepted.
  _m.writeInt("scopeNumber", scopeNumber)
  _m.writeString("variableName", variableName)
  _m.writeMessage("newValue", newValue)
  _m.writeString("callFrameId", callFrameId)
  return _m
}

/**
 * Enables or disables async call stacks tracking.
 * @property maxDepth Maximum depth of async call stacks. Setting to `0` will effectively disable collecting async
 * call stacks (default).
 */
fun SetAsyncCallStackDepth(maxDepth: Int): WipRequest<Unit> {
  val _m = WipRequest<Unit>("Debugger.setAsyncCallStackDepth")
  // maxDepth has no default. Sending 0 turns async stack collection off.
  _m.writeInt("maxDepth", maxDepth)
  return _m
}

/**
 * Replace previous blackbox patterns with passed ones. Forces backend to skip stepping/pausing in scripts
 * with url matching one of the patterns. VM will try to leave blackboxed script by performing 'step in' several
 * times, finally resorting to 'step out' if unsuccessful.
 * @property patterns Array of regexps that will be used to check script url for blackbox state.
 */
fun SetBlackboxPatterns(patterns: List<String>): WipRequest<Unit> {
  val _m = WipRequest<Unit>("Debugger.setBlackboxPatterns")
  // Each call replaces all earlier patterns, so an empty list removes pattern-based blackboxing.
  _m.writeStringList("patterns", patterns)
  return _m
}

/**
 * Makes backend skip steps in the script in blackboxed ranges. VM will try leave blacklisted scripts by
 * performing 'step in' several times, finally resorting to 'step out' if unsuccessful.  Positions array
 * contains positions where blackbox state is changed. First interval isn't blackboxed. Array should be
 * sorted.
 * @property scriptId Id of the script.
 */
fun SetBlackboxedRanges(scriptId: CharSequence, positions: List<ScriptPosition>): WipRequest<Unit> {
  val _m = WipRequest<Unit>("Debugger.setBlackboxedRanges")
  _m.writeString("scriptId", scriptId)
  // positions must already be sorted, because nothing here sorts them. Intervals alternate, and
  // the first one is not blackboxed. For example, positions 10:0 and 20:0 blackbox from line 10 up
  // to line 20. A third position would start a blackboxed stretch that runs to the end of the
  // script.
  _m.writeList("positions", positions)
  return _m
}
