/*
 * Immutable value record of an event subscription: its own id, the subscription set and event
 * package it belongs to, and two optional SIP entity ids for the state holder and the distributer.
 * Equality covers all five fields, while the hash uses only the id.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

public class EventSubscription implements Serializable {

    private static final long serialVersionUID = -7628982498189382097L;

    private long              id;

    private long              subscriptionSetId;

    private long              eventPackageId;

    /**
     * May be null; equals treats two nulls as equal, and getEventStateHolder returns it as is.
     */
    private Long               eshSipEntityId;

    /**
     * May be null, like eshSipEntityId, and getEventStateDistributer returns it unchanged.
     */
    private Long              esdSipEntityId;

    public EventSubscription(long id, long subscriptionSetId,
            long eventPackageId, Long eshSipEntityId, Long esdSipEntityId) {

        this.id = id;

        this.subscriptionSetId = subscriptionSetId;

        this.eventPackageId = eventPackageId;

        this.eshSipEntityId = eshSipEntityId;

        this.esdSipEntityId = esdSipEntityId;
    }

    public long getId() {
        return id;
    }

    public long getSubscriptionSetId() {
        return subscriptionSetId;
    }

    public long getEventPackageId() {
        return eventPackageId;
    }

    public Long getEventStateHolder() {
        return eshSipEntityId;
    }

    public Long getEventStateDistributer() {
        return esdSipEntityId;
    }

    public String toString() {
        return new StringBuilder()
            .append("EventSubscription[")
            .append("id: '").append(this.id).append("', ")
            .append("subscriptionSetId: '").append(this.subscriptionSetId).append("', ")
            .append("eventPackageId: '").append(this.eventPackageId).append("', ")
            .append("eshSipEntityId: '").append(this.eshSipEntityId).append("', ")
            .append("esdSipEntityId: '").append(this.esdSipEntityId).append("']")
            .toString();
    }

    public boolean equals(Object o){
        if (o == null) return false;
        if (o == this) return true;
        if (o instanceof EventSubscription){
            EventSubscription other = (EventSubscription) o;
            // The two nullable Long ids are compared with equals, not ==, because == on boxed
            // Longs compares references.
            return id == other.id &&
                   subscriptionSetId == other.subscriptionSetId &&
                   eventPackageId == other.eventPackageId &&
                   (eshSipEntityId == null ? other.eshSipEntityId == null : eshSipEntityId.equals(other.eshSipEntityId)) &&
                   (esdSipEntityId == null ? other.esdSipEntityId == null : esdSipEntityId.equals(other.esdSipEntityId));
        }
        return false;
    }

    public int hashCode() {
        // Consistent with equals, since equal subscriptions share an id; the cast keeps only the
        // low 32 bits, so ids 1 and 4294967297 both hash to 1.
        return (int)id;
    }

}
