package com.jaltatia.asm.datamgr.objectapi;

import java.util.Objects;
import java.util.UUID;

/**
 * One call of a comm profile set's call history: a row of the calllog table. The id is the call's
 * time UUID and the timestamp (datetime) its time in milliseconds; fields the store holds no value
 * for are null.
 */
public class CallLog {

    private UUID uuid;

    private Long timestamp;

    private Integer duration;

    private String dialogId;

    private String localNumber;

    private String number;

    private String name;

    private String type;

    private Boolean bridged;

    private Boolean privacy;

    private String avext;

    public CallLog() {
    }

    /**
     * True when other describes the same call: every field but the id, the timestamp and the
     * dialog id is equal (both null counts as equal).
     */
    public boolean isDuplicateCallLogByFieldEquality(CallLog other) {
        return other != null
                && Objects.equals(duration, other.duration)
                && Objects.equals(localNumber, other.localNumber)
                && Objects.equals(number, other.number)
                && Objects.equals(name, other.name)
                && Objects.equals(type, other.type)
                && Objects.equals(bridged, other.bridged)
                && Objects.equals(privacy, other.privacy)
                && Objects.equals(avext, other.avext);
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getLocalNumber() {
        return localNumber;
    }

    public void setLocalNumber(String localNumber) {
        this.localNumber = localNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getBridged() {
        return bridged;
    }

    public void setBridged(Boolean bridged) {
        this.bridged = bridged;
    }

    public Boolean getPrivacy() {
        return privacy;
    }

    public void setPrivacy(Boolean privacy) {
        this.privacy = privacy;
    }

    public String getAvext() {
        return avext;
    }

    public void setAvext(String avext) {
        this.avext = avext;
    }

    @Override
    public String toString() {
        return "CallLog[id=" + uuid + ", datetime=" + timestamp + ", duration=" + duration + ", dialogId=" + dialogId
                + ", localNumber=" + localNumber + ", number=" + number + ", name=" + name + ", type=" + type
                + ", bridged=" + bridged + ", privacy=" + privacy + ", avext=" + avext + "]";
    }
}
