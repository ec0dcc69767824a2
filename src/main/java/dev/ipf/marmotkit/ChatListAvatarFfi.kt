/*
 * Holds a chat-list avatar's image references as four required hex strings, plus an optional media
 * type.
 */
package dev.ipf.marmotkit

data class ChatListAvatarFfi (
    var `imageHashHex`: kotlin.String, 
    var `imageKeyHex`: kotlin.String, 
    var `imageNonceHex`: kotlin.String, 
    var `imageUploadKeyHex`: kotlin.String, 
    var `mediaType`: kotlin.String?, 
) {
    companion object
}
