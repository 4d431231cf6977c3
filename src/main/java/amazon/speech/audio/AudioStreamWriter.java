package amazon.speech.audio;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes of a stream; closing it ends the stream for its reader.
 */
public class AudioStreamWriter extends FilterOutputStream {

    public AudioStreamWriter(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Whole chunks, where FilterOutputStream would hand them on byte by byte.
        out.write(b, off, len);
    }

}
