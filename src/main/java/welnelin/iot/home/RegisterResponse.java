/*
 * Holds a client id, an integer error code and a message in snake_case fields, with a getter and
 * setter for each.
 */
package welnelin.iot.home;

import androidx.annotation.NonNull;

public class RegisterResponse {
    private String client_id;
    private int error_code;
    private String message;

    public RegisterResponse() {
    }

    public String getClient_id() {
        return client_id;
    }

    public int getError_code() {
        return error_code;
    }

    public String getMessage() {
        return message;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public String toString() {
        // Builds JSON-like text by concatenation with a newline after each entry; strings are not
        // escaped, and a null field appears as null inside quotes.
        return "{\"error_code\":" + error_code+ ", \n"+
                "\"message\": \"" + message+ "\", \n"+
                "\"client_id\": \""+ client_id+ "\"}";
    }
}
