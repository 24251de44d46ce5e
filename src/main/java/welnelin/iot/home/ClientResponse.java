/*
 * Holds a client id, an integer error code and a message as a plain mutable bean with a getter and
 * setter for each field.
 */
package welnelin.iot.home;

public class ClientResponse {
    private String clientId;
    private int errorCode;
    private String message;

    public ClientResponse() {
    }

    public String getClientId() {
        return clientId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Builds JSON-like text by concatenation with a newline after each entry; values are
        // inserted without escaping, so a null message or client id prints as the word null inside
        // quotes.
        return "{\"error_code\":" + errorCode+ ", \n"+
                "\"message\": \"" + message+ "\", \n"+
                "\"client_id\": \""+ clientId+ "\"}";
    }
}
