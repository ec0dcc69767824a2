/*
 * Tests ProfileSanitizer. Image URLs must be https, trimmed, with no user info and no spaces in
 * the host. Display text is stripped of control characters and invisible or direction-changing
 * characters, while emoji are kept.
 */
package dev.ipf.whitenoise.android.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProfileSanitizerTest {
    @Test
    fun imageUrlKeepsOnlyPlainHttpsLinks() {
        // The surrounding whitespace is trimmed rather than rejected.
        assertEquals("https://example.com/a.png", ProfileSanitizer.imageUrl("  https://example.com/a.png "))
        assertNull(ProfileSanitizer.imageUrl("http://example.com/a.png"))
        assertNull(ProfileSanitizer.imageUrl("javascript:alert(1)"))
        // A user-info part before '@' is rejected even over https.
        assertNull(ProfileSanitizer.imageUrl("https://user@evil.example/a.png"))
        assertNull(ProfileSanitizer.imageUrl("https://exa mple.com/a.png"))
        assertNull(ProfileSanitizer.imageUrl(null))
    }

    @Test
    fun stripUnsafeDropsInvisibleAndReorderingCharacters() {
        // Trace: U+202E (right-to-left override), U+200B (zero-width space), NUL and the newline
        // are removed, while the emoji's surrogate pair survives whole.
        assertEquals("abc😀d", ProfileSanitizer.stripUnsafe("a\u202Eb\u200Bc\u0000😀\nd"))
    }
}
