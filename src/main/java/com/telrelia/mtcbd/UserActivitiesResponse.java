package com.telrelia.mtcbd;

public class UserActivitiesResponse {
}
