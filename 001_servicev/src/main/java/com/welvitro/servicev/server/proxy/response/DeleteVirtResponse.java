package com.welvitro.servicev.server.proxy.response;

/**
 * Outcome of removing a deployment from a Virt server.
 */
public class DeleteVirtResponse {
    private final boolean successful;
    private final String message;

    /**
     * Private: build through the factories, which give a success a null message and a failure a
     * message.
     */
    private DeleteVirtResponse(boolean successful, String message) {
        this.successful = successful;
        this.message = message;
    }

    public static DeleteVirtResponse successfulResponse() {
        return new DeleteVirtResponse(true, null);
    }

    public static DeleteVirtResponse failure(String message) {
        return new DeleteVirtResponse(false, message);
    }

    public boolean isSuccessful() {
        return successful;
    }
}
