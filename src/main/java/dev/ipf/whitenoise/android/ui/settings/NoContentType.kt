/*
 * A content-type function that ignores its item and always returns null.
 */
package dev.ipf.whitenoise.android.ui.settings

internal val NoContentType: (Any?) -> Any? = { null }
