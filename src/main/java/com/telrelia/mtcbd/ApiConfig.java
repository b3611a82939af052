/*
 * Holds the backend base URL as one shared static constant.
 */
package com.telrelia.mtcbd;

public class ApiConfig {

    public static final String BASE_URL = "https://backend.example/";
}
