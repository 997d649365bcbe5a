/*
 * Small working replacement for the push-notification SDK's NotificationSettingDto
 * (jp.co.cyberagent.notification.gcm), which no registry serves: a user's notification setting.
 */
package jp.co.cyberagent.notification.gcm.common.external.dto;

public class NotificationSettingDto {

    /** Whether the user takes push notices. */
    public boolean notificationApproval;
}
