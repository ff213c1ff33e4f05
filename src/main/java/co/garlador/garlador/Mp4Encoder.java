package co.garlador.garlador;

/**
 * Encodes MP4s with MediaCodec and MediaMuxer. SKELETON: to be written.
 */
class Mp4Encoder extends MediaEncoder {
    static boolean hasH264Encoder() {
        return false;
    }
}
