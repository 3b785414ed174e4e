package com.calveria.originalscanner.model;

/**
 * 包裹自提的应答: bind and out. An out succeeded when status is true and statusCode is "F0".
 */
public class BGZTBindResult {

    private boolean status;
    private String statusCode;
    private String message;

    public boolean isStatus() {
        return status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BGZTBindResult{" +
                "status=" + status +
                ", statusCode='" + statusCode + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
