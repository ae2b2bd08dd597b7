/*
 * Writes Redshift's drop user statement straight into the drop generator's builder.
 */
@file:JvmName("RedshiftDropUser")

package com.intellij.database.scripting.redshift

import com.intellij.database.model.redshift.RedshiftUser
import com.intellij.database.scripting.BaseDropGenerator

/** Writes "drop user [if exists] name". */
internal fun RedshiftDropGenerator.redshiftDropUserProduce(producer: BaseDropGenerator.DropProducer<RedshiftUser>) {
  // The user's name is scripted alone through getScr, with no scope name.
  builder.phrase("drop user", ifExists(), getScr(producer.element.name))
}
