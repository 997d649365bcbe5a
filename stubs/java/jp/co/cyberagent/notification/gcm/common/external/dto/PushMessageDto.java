/*
 * Small working replacement for the push-notification SDK's PushMessageDto
 * (jp.co.cyberagent.notification.gcm), which no registry serves: a message to push through GCM.
 */
package jp.co.cyberagent.notification.gcm.common.external.dto;

public class PushMessageDto {

    public String collapseKey;

    public boolean delayWhileIdle;

    public MessageDto data;
}
