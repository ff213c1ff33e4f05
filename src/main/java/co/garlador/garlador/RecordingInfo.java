package co.garlador.garlador;

/**
 * What a recording tells about itself.
 */
interface RecordingInfo {
    int getScore();
}
