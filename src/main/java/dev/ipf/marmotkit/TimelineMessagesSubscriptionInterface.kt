/*
 * Declares the subscription contract: two suspending nullable reads, two suspending paginations by
 * count, and a non-suspending nullable snapshot.
 */
package dev.ipf.marmotkit

interface TimelineMessagesSubscriptionInterface {
    
    suspend fun `next`(): TimelinePageFfi?
    
    suspend fun `nextUpdate`(): TimelineSubscriptionUpdateFfi?
    
    suspend fun `paginateBackwards`(`count`: UInt): TimelinePageFfi
    
    suspend fun `paginateForwards`(`count`: UInt): TimelinePageFfi
    
    fun `snapshot`(): TimelinePageFfi?
    
    companion object
}
