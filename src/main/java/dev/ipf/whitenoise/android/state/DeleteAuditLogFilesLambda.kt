/*
 * Returns the result of Marmot.auditLogFiles unchanged, with no arguments and no further
 * processing.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot

internal fun Marmot.deleteAuditLogFilesLambda() = auditLogFiles()
