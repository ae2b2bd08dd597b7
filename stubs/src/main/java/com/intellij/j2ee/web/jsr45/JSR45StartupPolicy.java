// Stand-in for the host: starting a JSR-45 server (nothing is started here).
package com.intellij.j2ee.web.jsr45;

import com.intellij.javaee.run.execution.ExecutableObjectStartupPolicy;

public class JSR45StartupPolicy implements ExecutableObjectStartupPolicy {
}
