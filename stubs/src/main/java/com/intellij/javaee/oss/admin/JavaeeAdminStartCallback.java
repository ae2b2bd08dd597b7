// Stand-in for the host: told when the connection to an admin server is up.
package com.intellij.javaee.oss.admin;

public interface JavaeeAdminStartCallback {
}
