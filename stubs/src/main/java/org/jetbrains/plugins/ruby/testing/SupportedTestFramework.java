// Stand-in for the host: the test frameworks the Ruby plug-in runs.
package org.jetbrains.plugins.ruby.testing;

public enum SupportedTestFramework {
  CUCUMBER
}
