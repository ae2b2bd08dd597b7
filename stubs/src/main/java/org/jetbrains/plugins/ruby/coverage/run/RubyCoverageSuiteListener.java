// Stand-in for the host: the project service that reacts to finished Ruby coverage suites.
package org.jetbrains.plugins.ruby.coverage.run;

public class RubyCoverageSuiteListener {
}
