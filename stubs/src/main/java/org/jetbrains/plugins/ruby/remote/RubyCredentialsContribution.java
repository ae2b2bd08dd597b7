// Stand-in for the host: the Ruby side of a connection type's support for remote interpreters.
package org.jetbrains.plugins.ruby.remote;

public interface RubyCredentialsContribution {
}
