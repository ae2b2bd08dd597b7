// Stand-in for the host: the Ruby Docker plug-in's kind of docker-compose command (its kinds and command building are not stood in).
package com.intellij.docker.remote.ruby.run;

public enum RubyDockerComposeCommandType {
}
