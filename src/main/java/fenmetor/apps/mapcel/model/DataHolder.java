/*
 * Carries one queued record's fields through plain getters and setters. Being Serializable, it
 * travels inside State, which copies and saves it by serialization. The string fields start as
 * empty strings and the numeric ones as zero, so a record that sets only some fields still has a
 * value in every field.
 */
package fenmetor.apps.mapcel.model;

import java.io.Serializable;
import java.util.UUID;

/**
 * One record to send. A new record gets a fresh unique id.
 */
public class DataHolder implements Serializable {

    /**
     * Each new instance draws a random UUID here. setId overrides it, and a deserialized record
     * keeps the id it was saved with.
     */
    private String _id = UUID.randomUUID().toString();
    private int _activity;
    private String _code = "";
    private String _comments = "";
    private String _status = "";
    private int _activityAsoc;
    private float _batteryLevel;
    private String _transactionNumber = "";

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public int getActivity() {
        return _activity;
    }

    public void setActivity(int activity) {
        _activity = activity;
    }

    public String getCode() {
        return _code;
    }

    public void setCode(String code) {
        _code = code;
    }

    public String getComments() {
        return _comments;
    }

    public void setComments(String comments) {
        _comments = comments;
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String status) {
        _status = status;
    }

    public int getActivityAsoc() {
        return _activityAsoc;
    }

    public void setActivityAsoc(int activityAsoc) {
        _activityAsoc = activityAsoc;
    }

    public float getBatteryLevel() {
        return _batteryLevel;
    }

    public void setBatteryLevel(float batteryLevel) {
        _batteryLevel = batteryLevel;
    }

    public String getTransactionNumber() {
        return _transactionNumber;
    }

    public void setTransactionNumber(String transactionNumber) {
        _transactionNumber = transactionNumber;
    }
}
