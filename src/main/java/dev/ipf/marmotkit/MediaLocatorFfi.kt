package dev.ipf.marmotkit

/**
 * Where the encrypted blob for an attachment is reachable.
 */
public data class MediaLocatorFfi(
    /**
     * Kind discriminator.
     */
    var `kind`: kotlin.String,
    /**
     * The locator payload.
     */
    var `value`: kotlin.String,
) {
    /**
     * Empty companion object, present so extensions can be declared on the type.
     */
    public companion object
}
