package com.galridex.reader.network;

/**
 * One server answer: the body text (never null, "" when there was none) and the HTTP status code.
 */
public class ServiceResponse {

    private final String response;
    private final int statusCode;

    public ServiceResponse(String response, int statusCode) {
        this.response = response == null ? "" : response;
        this.statusCode = statusCode;
    }

    public String getResponse() {
        return response;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
