package co.garlador.garlador;

/**
 * Thrown by ShareSerializer on malformed JSON.
 */
class JsonException extends Exception {
    JsonException(Throwable cause) {
        super(cause);
    }
}
