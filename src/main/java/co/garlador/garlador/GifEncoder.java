package co.garlador.garlador;

/**
 * Encodes GIFs. SKELETON: to be written.
 */
class GifEncoder extends MediaEncoder {
    /** A host-given palette that every frame is mapped to, or null for the encoder's own. */
    static volatile GifColorTable colorTable;
}
