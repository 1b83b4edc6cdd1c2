/*
 * Exposes a protobuf message as an InputStream that stays unserialized until it is read. gRPC can
 * ask its length, drain it straight into an output stream, or take the message object back without
 * parsing. State only moves forward: message held, then bytes in a ByteArrayInputStream, then
 * exhausted.
 */
package protobuf;

import io.grpc.Drainable;
import io.grpc.KnownLength;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class MessageInputStream extends InputStream implements Drainable, KnownLength {

    private final Parser parser;
    /**
     * Non-null only until the first read or drain; ProtoLiteUtils uses it to skip parsing.
     */
    private MessageLite message;
    private ByteArrayInputStream bytes;

    MessageInputStream(MessageLite message, Parser parser) {
        this.message = message;
        this.parser = parser;
    }

    @Override
    public int available() {
        // Reports the full serialized size while unread, then the number of bytes left.
        if (message != null) {
            return message.getSerializedSize();
        } else if (bytes != null) {
            return bytes.available();
        } else {
            return 0;
        }
    }

    @Override
    public int read() {
        if (message != null) {
            bytes = new ByteArrayInputStream(message.toByteArray());
            message = null;
        }
        if (bytes != null) {
            return bytes.read();
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (message != null) {
            int size = message.getSerializedSize();
            // An empty message ends the stream at once with -1.
            if (size == 0) {
                message = null;
                bytes = null;
                return -1;
            }
            // A buffer that fits gets the message serialized directly into it: size 50 with len
            // 100 writes 50 bytes at off and returns 50, and the next call returns -1; with len 20
            // the message is turned into bytes and read 20 at a time.
            if (len >= size) {
                CodedOutputStream stream = CodedOutputStream.newInstance(b, off, size);
                message.writeTo(stream);
                stream.flush();
                // Throws if the message wrote fewer bytes than getSerializedSize reported.
                stream.checkNoSpaceLeft();

                message = null;
                bytes = null;
                return size;
            } else {
                bytes = new ByteArrayInputStream(message.toByteArray());
                message = null;
            }
        }
        if (bytes != null) {
            return bytes.read(b, off, len);
        } else {
            return -1;
        }
    }

    @Override
    public int drainTo(OutputStream target)
            throws IOException {
        int written;
        if (message != null) {
            written = message.getSerializedSize();
            message.writeTo(target);
            message = null;
        } else if (bytes != null) {
            // Copies only the bytes not yet read.
            written = (int) ProtoLiteUtils.copy(bytes, target);
            bytes = null;
        } else {
            written = 0;
        }
        return written;
    }

    MessageLite getMessage() {
        if (message != null) {
            return message;
        }
        throw new IllegalStateException("message not available");
    }

    Parser getParser() {
        return parser;
    }
}
