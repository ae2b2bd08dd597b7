// Stand-in for the host: the Ruby plug-in's Rake task run configuration.
package org.jetbrains.plugins.ruby.tasks.rake.runConfigurations;

import org.jetbrains.plugins.ruby.ruby.run.configuration.AbstractRubyRunConfiguration;

public abstract class RakeRunConfiguration extends AbstractRubyRunConfiguration<Object> {
}
