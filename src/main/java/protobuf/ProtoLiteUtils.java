/*
 * Provides a gRPC Marshaller for protobuf lite messages: stream wraps a message in a
 * MessageInputStream, and parse turns a stream back into a message. When parse is handed an unread
 * stream that shares its parser, it returns that stream's message directly. Otherwise it reads
 * known-length streams of up to 4 MiB into a per-thread cached buffer and parses anything else
 * straight from the stream. Parse errors become gRPC INTERNAL status exceptions.
 */
package protobuf;

import io.grpc.KnownLength;
import io.grpc.MethodDescriptor;

import com.google.common.base.Preconditions;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import io.grpc.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class ProtoLiteUtils {

    /**
     * Shared by every parse; volatile so that a replacement is seen by all threads, and empty by
     * default so no extensions are registered.
     */
    static volatile ExtensionRegistryLite extensionRegistry =
            ExtensionRegistryLite.getEmptyRegistry();


    /**
     * Copies in 8192-byte chunks until read returns -1 and returns the byte count; neither stream
     * is closed.
     */
    static long copy(InputStream from, OutputStream to) throws IOException {
        Preconditions.checkNotNull(from, "inputStream cannot be null!");
        Preconditions.checkNotNull(to, "outputStream cannot be null!");
        byte[] buf = new byte[8192];
        long total = 0;
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
        }
        return total;
    }

    public static MethodDescriptor.Marshaller marshaller(MessageLite defaultInstance) {
        // -1 leaves the recursion limit at CodedInputStream's default, since parse sets it only
        // for non-negative values.
        return new ParserMarshaller(defaultInstance, -1);
    }



    private static final class ParserMarshaller implements MethodDescriptor.Marshaller {
        private final Parser parser;
        private final MessageLite defaultInstance;
        private final int recursionLimit;

        // Per-thread reusable buffer for parsing streams of known length.
        private static final ThreadLocal bufferCache = new ThreadLocal();

        /**
         * checkLastTagWas(0) fails if parsing stopped on an end-group tag instead of at the end of
         * input; the partly parsed message is then attached to the exception.
         */
        private MessageLite parseFrom(CodedInputStream stream) throws InvalidProtocolBufferException{
            MessageLite message = (MessageLite)parser.parseFrom(stream, extensionRegistry);
            try{
                stream.checkLastTagWas(0);
                return message;
            }catch (InvalidProtocolBufferException e){
                e.setUnfinishedMessage(message);
                throw e;
            }
        }

        ParserMarshaller(MessageLite defaultInstance,int recursionLimit){
            this.defaultInstance = Preconditions.checkNotNull(defaultInstance, "defaultInstance cannot be null");
            this.parser = defaultInstance.getParserForType();
            this.recursionLimit = recursionLimit;
        }

        @Override
        public InputStream stream(Object value){
            return newStream((MessageLite)value);
        }

        @Override
        public MessageLite parse(InputStream stream) {
            if(stream instanceof MessageInputStream){
                MessageInputStream messStream = (MessageInputStream)stream;
                // Parser identity means the stream came from a marshaller sharing this parser, so
                // its message can be returned without serializing.
                if(messStream.getParser() == parser){
                    try{
                        // getMessage throws once the stream has been read, and parsing then falls
                        // through to the remaining bytes.
                        return messStream.getMessage();
                    }catch (IllegalStateException ignored){

                    }
                }
            }

            CodedInputStream cin;
            try{
                cin =null;
                if(stream instanceof KnownLength){
                    int count = stream.available();
                    // Sizes from 1 to 4194304 bytes are read fully into memory; 0 returns the
                    // default instance, and larger or negative sizes, like streams of unknown
                    // length, are parsed from the stream.
                    if(count > 0 && count <= 4194304){
                        byte[] buf;
                        Reference ref = (Reference)bufferCache.get();
                        // Reuses the thread's cached buffer when it still exists and is large
                        // enough: a cached 4096-byte buffer serves a count of 1000, while a count
                        // of 5000 allocates and caches a new one.
                        if(ref == null || (buf = (byte[])ref.get()) == null || buf.length < count){
                            buf = new byte[count];
                            bufferCache.set(new WeakReference(buf));
                        }
                        int remaining = count;
                        while (remaining > 0){
                            // Reads may return fewer bytes than asked; a count of 1000 read as 600
                            // then 400 ends with remaining 0.
                            int read = stream.read(buf,count - remaining, remaining);
                            if(read == -1){
                                break;
                            }
                            remaining -= read;
                        }
                        // If the stream ends early, such as after 600 of 1000 bytes, this fails
                        // with "size inaccurate: 1000 != 600".
                        if(remaining != 0){
                            int position = count - remaining;
                            throw new RuntimeException("size inaccurate: "+count + " != " + position);
                        }

                        // Bounded to count, so the leftover bytes of a larger reused buffer are
                        // not parsed.
                        cin = CodedInputStream.newInstance(buf,0,count);
                    }else if(count == 0){
                        return defaultInstance;
                    }
                }
            }catch (IOException ex){
                throw new RuntimeException(ex);
            }
            if(cin == null){
                cin = CodedInputStream.newInstance(stream);
            }
            // Lifts CodedInputStream's default size limit.
            cin.setSizeLimit(Integer.MAX_VALUE);
            if(recursionLimit >= 0){
                cin.setRecursionLimit(recursionLimit);
            }

            try{
                return parseFrom(cin);
            }catch (InvalidProtocolBufferException ex){
                throw Status.INTERNAL.withDescription("Invalid protobuf byte sequence").withCause(ex).asRuntimeException();
            }
        }

        public InputStream newStream(MessageLite value){
            return new MessageInputStream(value,parser);
        }
    }
}
