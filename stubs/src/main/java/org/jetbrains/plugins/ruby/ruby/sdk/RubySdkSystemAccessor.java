// Stand-in for the host: the Ruby engine's access to an SDK's file system and processes.
package org.jetbrains.plugins.ruby.ruby.sdk;

public interface RubySdkSystemAccessor {
}
