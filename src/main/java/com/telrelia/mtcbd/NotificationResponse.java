package com.telrelia.mtcbd;

public class NotificationResponse {
}
