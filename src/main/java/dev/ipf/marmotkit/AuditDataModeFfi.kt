/*
 * Two audit data modes; declaration order sets each constant's ordinal.
 */
package dev.ipf.marmotkit

enum class AuditDataModeFfi {
    OBFUSCATED_SENSITIVE_DATA,
    FULL_DATA;
    companion object
}
