// Stand-in for the host: the file a light or copied file stands for; here every file is its own original.
package com.intellij.openapi.vfs

fun originalFileOrSelf(file: VirtualFile): VirtualFile = file
