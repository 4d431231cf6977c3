package amazon.speech.io;

import amazon.speech.audio.AudioStreamWriter;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;

/**
 * A DataStream over a pipe: the bytes written to {@link #createOutputStream()} are read from
 * {@link #createInputStream()}, and the data ends when the writer closes its stream. In another
 * process, which receives the stream in a Parcel, they are read from a pipe's file descriptor.
 */
public class AudioStreamDataStream extends DataStream {

    public static final Parcelable.Creator<AudioStreamDataStream> CREATOR = new Parcelable.Creator<AudioStreamDataStream>() {
        @Override
        public AudioStreamDataStream createFromParcel(Parcel source) {
            final int bufferSize = source.readInt();
            return new AudioStreamDataStream(ParcelFileDescriptor.CREATOR.createFromParcel(source), bufferSize, 1, null);
        }

        @Override
        public AudioStreamDataStream[] newArray(int size) {
            return new AudioStreamDataStream[size];
        }
    };

    private final InputStream mInput;
    private final OutputStream mOutput;
    private final int mBufferSize;

    /**
     * @param source the read side of a pipe from another process, or null for a pipe in this one
     * @param bufferSize the size of the pipe's buffer, in bytes
     * @param pipes the number of pipes asked for; one pipe serves every caller of this program
     * @param sink the write side of a source from another process, which is only read here: null
     */
    AudioStreamDataStream(ParcelFileDescriptor source, int bufferSize, int pipes, OutputStream sink) {
        mBufferSize = bufferSize;
        if (source != null) {
            mInput = new ParcelFileDescriptor.AutoCloseInputStream(source);
            mOutput = sink;
        } else {
            mInput = new PipedInputStream(bufferSize);
            try {
                mOutput = new PipedOutputStream((PipedInputStream) mInput);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public OutputStream createOutputStream() {
        return new AudioStreamWriter(mOutput);
    }

    /**
     * Opens the reading end: it yields the bytes written, then end of data once the writer has
     * closed its stream.
     */
    public InputStream createInputStream() {
        return mInput;
    }

    @Override
    public int describeContents() {
        return CONTENTS_FILE_DESCRIPTOR;
    }

    /**
     * Writes this stream as the nested parcelable that DataStream.CREATOR reads: its class name,
     * the buffer size and the read side of a pipe that carries this stream's bytes to the
     * receiving process.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final ParcelFileDescriptor[] pipe;
        try {
            pipe = ParcelFileDescriptor.createPipe();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new Thread(() -> {
            try (OutputStream out = new BufferedOutputStream(
                    new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]), mBufferSize)) {
                mInput.transferTo(out);
            } catch (IOException e) {
                // The receiver sees the data end early.
            }
        }, "DataStreamToParcel").start();
        dest.writeString(AudioStreamDataStream.class.getName());
        dest.writeInt(mBufferSize);
        pipe[0].writeToParcel(dest, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }
}
