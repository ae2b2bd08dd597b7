// Stand-in for the host: a Ruby test run configuration that may run through a preloader.
package org.jetbrains.plugins.ruby.testing;

public interface PreloadedTestRunConfiguration {
}
