package org.jetbrains.plugins.ruby.remote;

/**
 * Marks a connection type's credentials contribution as one for remote Ruby interpreters.
 */
public interface RubyCredentialsContribution {
}
