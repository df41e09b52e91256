/*
 * Carries one notification message: an id, short and long texts, the send time, the topic it was
 * sent to, and an expiry time. Getters and setters store values unchanged and no method relates
 * them, so a long message can be null while the short one is set. The Joda DateTime fields are
 * Serializable, as Java serialization of this class requires.
 */
package com.welrivio.stayconnected.data;

import java.io.Serializable;

import org.joda.time.DateTime;

public class Notification implements Serializable {
	
	private static final long 	serialVersionUID = 7078166171707917123L;
	
	private int					Id;
	private DateTime			ExpiresOn;
	private String				MessageShort;
	private String				MessageLong;
	private DateTime			SentOn;
	private String				SentToTopic;
	
    public int getId() {
        return Id;
    }
    
    public void setId(int id) {
        this.Id = id;
    }

    public DateTime getExpiresOn() {
        return ExpiresOn;
    }
    
    public void setExpiresOn(DateTime expiresOn) {
        this.ExpiresOn = expiresOn;
    }
    
    public String getMessageShort() {
        return MessageShort;
    }
    
    public void setMessageShort(String messageShort) {
        this.MessageShort = messageShort;
    }

    public String getMessageLong() {
        return MessageLong;
    }
    
    public void setMessageLong(String messageLong) {
        this.MessageLong = messageLong;
    }
    
    public DateTime getSentOn() {
        return SentOn;
    }
    
    public void setSentOn(DateTime sentOn) {
        this.SentOn = sentOn;
    }
    
    public String getSentToTopic() {
        return SentToTopic;
    }
    
    public void setSentToTopic(String sentToTopic) {
        this.SentToTopic = sentToTopic;
    }
}
