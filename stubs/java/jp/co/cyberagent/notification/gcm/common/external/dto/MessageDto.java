/*
 * Small working replacement for the push-notification SDK's MessageDto
 * (jp.co.cyberagent.notification.gcm), which no registry serves: a push message's fields.
 */
package jp.co.cyberagent.notification.gcm.common.external.dto;

public class MessageDto {

    public String ticker;

    public String title;

    public String message;

    /** 1 nothing, 2 an intent action, 3 a URI to view, 4 an activity's class name. */
    public int actionType;

    public String action;

    /** Handed to the activity of action type 4 as the extra "extendInfo". */
    public String extendInfo;
}
