/*
 * Passes only the given file's path to Marmot.deleteAuditLogFile, ignoring its other properties.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AuditLogFileFfi
import dev.ipf.marmotkit.Marmot

internal suspend fun Marmot.deleteAuditLogOutcomeLambda(file: AuditLogFileFfi) = deleteAuditLogFile(file.path)
