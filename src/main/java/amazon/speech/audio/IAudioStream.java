/*
 * A parcelable audio stream reporting sample rate, channel count and encoding, and opening
 * writers.
 */
package amazon.speech.audio;

import android.os.Parcel;
import android.os.Parcelable;

public interface IAudioStream extends Parcelable {

    int getSampleRate();
    int getChannelCount();
    int getEncoding();
    AudioStreamWriter openWriter();
    void writeToParcel(Parcel dest, int flags);

}
