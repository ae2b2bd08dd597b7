// Stand-in for the host: checks the input of a Rails generator dialog (Ruby plug-in).
package org.jetbrains.plugins.ruby.rails.actions.generators.actions;

public class SimpleGeneratorInputValidator {
}
