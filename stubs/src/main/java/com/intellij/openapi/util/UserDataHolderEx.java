// Stand-in for the host: a user data holder that also offers atomic updates of its values.
package com.intellij.openapi.util;

public interface UserDataHolderEx extends UserDataHolder {
}
