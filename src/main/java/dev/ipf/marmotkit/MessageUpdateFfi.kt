/*
 * Closed set of message updates: an exhaustive when must handle both variants, and each one
 * carries a received message.
 */
package dev.ipf.marmotkit

public sealed class MessageUpdateFfi {
    
    
    public data class Message(
        val `received`: RuntimeMessageReceivedFfi
        ) : MessageUpdateFfi() {
        
        
        public companion object
        
    }
    
    /**
     * Holds the same payload type as Message, so only the variant type tells them apart.
     */
    public data class AgentStreamStarted(
        val `received`: RuntimeMessageReceivedFfi
        ) : MessageUpdateFfi() {
        
        
        public companion object
        
    }
    
    
    public companion object
}
