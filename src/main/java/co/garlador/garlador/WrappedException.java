package co.garlador.garlador;

/**
 * A RuntimeException around another one.
 */
class WrappedException extends RuntimeException {
    WrappedException(Throwable cause) {
        super(cause);
    }
}
