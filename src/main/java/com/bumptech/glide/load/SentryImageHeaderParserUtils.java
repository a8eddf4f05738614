/*
 * Finds an image's orientation or type by asking each registered Glide ImageHeaderParser in turn
 * until one answers. The public entry points differ only in the source. A markable InputStream is
 * marked once and reset after every parser, and a ByteBuffer is rewound. A
 * ParcelFileDescriptorRewinder is rewound and reopened as a fresh buffered stream for each parser.
 * Each entry point builds an OrientationReader or TypeReader around its source and hands it to
 * getOrientationInternal or getTypeInternal, which own the loop and the stop rule.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

/**
 * Glide's image header helpers (orientation and image type over a list of parsers), with the file
 * descriptor reads going through Sentry's instrumented FileInputStream. Named apart from Glide's
 * own ImageHeaderParserUtils so that it does not shadow the library class.
 */
public final class SentryImageHeaderParserUtils {

    /**
     * Per-parser orientation callback; returning -1 lets getOrientationInternal try the next parser.
     */
    private interface OrientationReader {
        int getOrientation(ImageHeaderParser imageType) throws IOException;
    }

    /**
     * Internal callback that wraps calls to read the image type from an {@link com.bumptech.glide.load.ImageHeaderParser}.
     */
    private interface TypeReader {
        ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Orientation read from a stream; -1 when the stream is null or no parser gives an answer.
     */
    public static int getOrientation(
            List<ImageHeaderParser> parsers, InputStream is, final ArrayPool byteArrayPool)
            throws IOException {
        if (is == null) {
            return -1;
        }

        // Non-markable streams are wrapped so every parser can reread the header; the caller's own
        // stream may then be left past its start.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }

        // Mark the current position so that we can reset the stream for each parser that we check.
        final InputStream markedIs = is;
        // Limit of 5 * 1024 * 1024 = 5,242,880 bytes; if a parser reads further, reset() is no
        // longer guaranteed to work.
        markedIs.mark(5 * 1024 * 1024);
        // Nothing is closed here: the stream stays open for the caller and is left at the mark
        // after the last parser.
        return getOrientationInternal(
                parsers,
                new OrientationReader() {
                    @Override
                    public int getOrientation(ImageHeaderParser parser) throws IOException {
                        int result;
                        try {
                            result = parser.getOrientation(markedIs, byteArrayPool);
                        } finally {
                            // Reset in finally so the next parser starts from the mark even if
                            // this one throws.
                            markedIs.reset();
                        }
                        // Returning after finally means the reset has already happened when the
                        // loop asks the next parser.
                        return result;
                    }
                });
    }

    /**
     * Image type read from a stream; UNKNOWN for a null stream or when every parser returns
     * UNKNOWN.
     */
    public static ImageHeaderParser.ImageType getType(
            List<ImageHeaderParser> parsers, InputStream is, final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream returns before any wrapping or mark.
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        // Wrapped as in getOrientation, so each parser can reread the header.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }

        // Mark the current position so that we can reset the stream for each parser that we check.
        final InputStream markedIs = is;
        // The same 5 MiB mark limit as in getOrientation.
        markedIs.mark(5 * 1024 * 1024);
        // The anonymous reader captures markedIs, so all parsers share the one marked stream and
        // its buffer.
        return getTypeInternal(
                parsers,
                new TypeReader() {
                    @Override
                    public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                        // Declared outside try so the result can be returned after the reset in
                        // finally.
                        ImageHeaderParser.ImageType result;
                        try {
                            // Unlike the orientation read, the type read takes no ArrayPool.
                            result = parser.getType(markedIs);
                        } finally {
                            markedIs.reset();
                        }
                        return result;
                    }
                });
    }

    /**
     * Same lookup over a ByteBuffer; null gives UNKNOWN without consulting any parser.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers,
                                                final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        // The buffer is rewound to position 0 after each parser, so after the first parser every
        // read starts at position 0.
        return getTypeInternal(
                parsers,
                new TypeReader() {
                    @Override
                    public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                        try {
                            // Parsers read the buffer directly through their ByteBuffer overload;
                            // no stream or ArrayPool is involved.
                            return parser.getType(buffer);
                        } finally {
                            // Rewound after every parser, even on exception, so the next one sees
                            // the same bytes.
                            buffer.rewind();
                        }
                    }
                });
    }

    /**
     * The first answer other than UNKNOWN wins, so list order sets priority; an empty list yields
     * UNKNOWN.
     */
    private static ImageHeaderParser.ImageType getTypeInternal(
            List<ImageHeaderParser> parsers, TypeReader callback) throws IOException {
        // The size is read once, so the list must not change while the loop runs; an IOException
        // from any parser stops the search and propagates.
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser.ImageType result = callback.getType(parsers.get(i));
            if (result != ImageHeaderParser.ImageType.UNKNOWN) {
                // For example, with parsers A, B and C where A answers UNKNOWN and B answers PNG,
                // C is never asked.
                return result;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Orientation from a file descriptor; each parser gets its own buffered stream over the
     * rewound descriptor.
     */
    public static int getOrientation(final List<ImageHeaderParser> parsers,
                        final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool byteArrayPool)
            throws IOException {
        // Unlike the stream overloads, there is no null check here; each parser builds its own
        // stream.
        return getOrientationInternal(
                parsers,
                new OrientationReader() {
                    @Override
                    public int getOrientation(ImageHeaderParser parser) throws IOException {
                        // Null until the stream is built, so a failure in rewindAndGet or while
                        // opening skips release in the finally block.
                        RecyclableBufferedInputStream is = null;
                        try {
                            // Rewinding before opening makes this parser start at the beginning
                            // whatever the previous one consumed.
                            FileDescriptor fileDescriptor =
                                    parcelFileDescriptorRewinder
                                            .rewindAndGet()
                                            .getFileDescriptor();
                            is =
                                    new RecyclableBufferedInputStream(
                                            SentryFileInputStream.Factory.create(
                                                    new FileInputStream(fileDescriptor),
                                                    fileDescriptor),
                                            byteArrayPool);
                            return parser.getOrientation(is, byteArrayPool);
                        } finally {
                            if (is != null) {
                                // release returns the stream's buffer to byteArrayPool; the
                                // FileInputStream is not closed, since closing it would close the
                                // descriptor the rewinder keeps.
                                is.release();
                            }
                            // Rewound again so the descriptor is at its start after the last
                            // parser too.
                            parcelFileDescriptorRewinder.rewindAndGet();
                        }
                    }
                });
    }

    /**
     * Returns the first orientation other than -1; an empty list, or -1 from every parser, gives
     * -1.
     */
    private static int getOrientationInternal(List<ImageHeaderParser> parsers, OrientationReader callback)
            throws IOException {
        // The same loop as getTypeInternal, with -1 in place of UNKNOWN; a parser that throws ends
        // the search.
        for (int i = 0, size = parsers.size(); i < size; i++) {
            int orientation = callback.getOrientation(parsers.get(i));
            if (orientation != -1) {
                // For example, orientations -1, 6 and 3 from three parsers give 6, and the third
                // parser is never asked.
                return orientation;
            }
        }

        return -1;
    }

    /**
     * Orientation from a ByteBuffer; null gives -1 without consulting any parser.
     */
    public static int getOrientation(
            List<ImageHeaderParser> parsers, final ByteBuffer buffer, final ArrayPool byteArrayPool)
            throws IOException {
        if (buffer == null) {
            return -1;
        }

        // Unlike the stream path, there is no mark limit: rewind always returns to position 0
        // however far a parser read.
        return getOrientationInternal(
                parsers,
                new OrientationReader() {
                    @Override
                    public int getOrientation(ImageHeaderParser parser) throws IOException {
                        try {
                            // The ArrayPool goes to the parser here, unlike getType over a buffer.
                            return parser.getOrientation(buffer, byteArrayPool);
                        } finally {
                            buffer.rewind();
                        }
                    }
                });
    }

    /**
     * Image type from a file descriptor, opening a new buffered stream for each parser.
     */
    public static ImageHeaderParser.ImageType getType(
            final List<ImageHeaderParser> parsers,
            final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool byteArrayPool)
            throws IOException {
        // Each parser costs one rewind before and one after, so n parsers trigger 2n rewinds.
        return getTypeInternal(
                parsers,
                new TypeReader() {
                    @Override
                    public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                        RecyclableBufferedInputStream is = null;
                        // Assigned only inside try, so an exception lets the finally block run and
                        // then propagates instead of returning.
                        ImageHeaderParser.ImageType result;

                        try {
                            // The FileInputStream is handed to Sentry's factory together with the
                            // descriptor, and the stream the factory returns is the one that gets
                            // buffered.
                            FileDescriptor fileDescriptor =
                                    parcelFileDescriptorRewinder
                                            .rewindAndGet()
                                            .getFileDescriptor();
                            is =
                                    new RecyclableBufferedInputStream(
                                            SentryFileInputStream.Factory.create(
                                                    new FileInputStream(fileDescriptor),
                                                    fileDescriptor),
                                            byteArrayPool);
                            // The parser reads the new buffered stream, never the raw
                            // FileInputStream.
                            result = parser.getType(is);
                        } finally {
                            if (is != null) {
                                is.release();
                            }
                            // Rewound after the last parser as well, as in the orientation
                            // overload.
                            parcelFileDescriptorRewinder.rewindAndGet();
                        }

                        return result;
                    }
                });
    }
}
