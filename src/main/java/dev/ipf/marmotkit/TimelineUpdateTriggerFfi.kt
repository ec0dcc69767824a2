package dev.ipf.marmotkit

/**
 * Fourteen trigger kinds for timeline updates, declared in a fixed order. Reordering the constants
 * changes their ordinals, and inserting one shifts every later ordinal.
 */
enum class TimelineUpdateTriggerFfi {
    
    NEW_MESSAGE,
    
    MESSAGE_EDITED_OR_REPROJECTED,
    
    REACTION_ADDED,
    
    REACTION_REMOVED,
    
    MESSAGE_DELETED,
    
    REPLY_PREVIEW_CHANGED,
    
    AGENT_STREAM_STARTED,
    
    AGENT_STREAM_FINISHED,
    
    AGENT_ACTIVITY,
    
    AGENT_OPERATION,
    
    GROUP_SYSTEM,
    
    DELIVERY_OR_SEND_STATE_CHANGED,
    
    RECEIPT_CHANGED,
    
    SNAPSHOT_REFRESH;
    companion object
}
