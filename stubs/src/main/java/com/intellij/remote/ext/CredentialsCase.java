// Stand-in for the host: one branch of a switch over connection types.
package com.intellij.remote.ext;

public interface CredentialsCase {
}
