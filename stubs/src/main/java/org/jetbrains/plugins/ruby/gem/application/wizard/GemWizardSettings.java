// Stand-in for the host: what the Ruby plug-in's gem wizard collects.
package org.jetbrains.plugins.ruby.gem.application.wizard;

public class GemWizardSettings {
}
