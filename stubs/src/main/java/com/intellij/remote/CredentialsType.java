// Stand-in for the host: a kind of remote connection (SSH, Docker, ...) and the key of its credentials.
package com.intellij.remote;

public abstract class CredentialsType<T> {
}
