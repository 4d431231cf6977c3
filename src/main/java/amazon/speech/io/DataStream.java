/*
 * Abstract parcelable stream whose deprecated factories build an AudioStreamDataStream; the
 * Creator reads the concrete subclass back from a Parcel.
 */
package amazon.speech.io;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.OutputStream;

public abstract class DataStream implements Parcelable {
    /**
     * Creates DataStream instances from a Parcel.
     */
    public static final Parcelable.Creator<DataStream> CREATOR = new Parcelable.Creator<DataStream>() {
        @Override
        public DataStream createFromParcel(Parcel source) {
		    // Reads a nested parcelable, so the concrete subclass is restored using the Creator's
		    // own class loader.
		    return source.readParcelable(getClass().getClassLoader());
        }

        @Override
        public DataStream[] newArray(int size) {
            return new DataStream[size];
        }
    };


    @Deprecated
    public static DataStream create(int buffersize) {
        return DataStream.create(buffersize, 1);
    }

    @Deprecated
    public static DataStream create(int buffersize, int pipes) {
        return new AudioStreamDataStream(null, buffersize, pipes, null);
    }

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    DataStream() {
    }

    @Deprecated
    abstract public OutputStream createOutputStream();

}
