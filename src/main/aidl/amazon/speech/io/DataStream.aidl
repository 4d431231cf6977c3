package amazon.speech.io;

parcelable DataStream;
