// Stand-in for the host: the performance-testing plug-in's callback that stops the profiler when done (no profiler runs here).
package com.jetbrains.performancePlugin.utils;

import com.intellij.openapi.util.ActionCallback;

public class ActionCallbackProfilerStopper extends ActionCallback {
}
