// Stand-in for the host: a connection type that plug-ins contribute.
package com.intellij.remote.ext;

import com.intellij.remote.CredentialsType;

public abstract class CredentialsTypeEx<T> extends CredentialsType<T> {
}
