// Stand-in for the host: the Ruby coverage runner (RCov/SimpleCov data).
package org.jetbrains.plugins.ruby.coverage;

import com.intellij.coverage.CoverageRunner;

public class RCovRunner extends CoverageRunner {
}
