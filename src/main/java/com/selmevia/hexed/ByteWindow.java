/*
 * Gives read-only access to an opened file through memory-mapped windows that start at a movable
 * offset, and searches that file for text or byte patterns. setOffset clears the current mapping,
 * and makeSureBytesExist maps a new one at that offset, so callers must call it before
 * getByteAtIndex. The searches take a position relative to the window offset but return absolute
 * file positions. They map their own 10 KiB chunks and leave the window buffer alone.
 */
package com.selmevia.hexed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.log4j.Logger;

public class ByteWindow {
    private static final Logger logger = Logger.getLogger(ByteWindow.class);
    /**
     * Channel opened in the constructor. Mapped buffers and every search read through it.
     */
    private FileChannel ch;
    private ByteBuffer buffer;
    /**
     * Absolute file position that buffer index 0 stands for.
     */
    private long offset;
    /**
     * File length taken once at construction. Bounds for the mapping and the forward searches come
     * from this value.
     */
    private long totalSize;

    public ByteWindow( File f ) throws FileNotFoundException {
        this.ch = new FileInputStream( f ).getChannel();
        this.offset = 0;
        this.buffer = null;
        this.totalSize = f.length();
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset( long offset ) {
        this.offset = offset;
        if( logger.isDebugEnabled() ) {
            logger.debug( "Setting Offset To: " + offset + " (" + Long.toHexString(offset) + ")" );
        }
        // Dropping the buffer forces the next makeSureBytesExist to map again at the new offset.
        this.buffer = null;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void makeSureBytesExist( int length ) throws IOException {
        // An existing mapping longer than the request is reused. For example, a 4096-byte buffer
        // serves a request for 1000.
        if( this.buffer != null && this.buffer.limit() > length ) {
            return;
        }
        // Clamps the mapping to the end of the file. With offset 14000, total 15000 and length
        // 4096, only 1000 bytes are mapped.
        if( this.offset + length > this.totalSize ) {
            length = (int)(this.totalSize - this.offset);
        }
        if( logger.isDebugEnabled() ) {
            logger.debug( "Mapping in byte array from " + offset + " to " + length );
        }
        this.buffer = this.ch.map( FileChannel.MapMode.READ_ONLY, this.offset, length );
    }

    /**
     * The index is relative to the window offset. Buffer bytes are signed, so a stored -1 comes
     * back as 255, keeping results in 0 to 255.
     */
    public int getByteAtIndex( int index ) {
        int retVal = this.buffer.get(index);
        if( retVal < 0 ) {
            // bytes are signed
            return 256 + retVal;
        } else {
            return retVal;
        }
    }

    /**
     * Scans toward the start of the file in 10 KiB chunks ending at offset + offset and returns
     * the absolute position of the nearest match that ends there or before, or -1. ISO-8859-1
     * decodes one byte to one char, so char indices equal byte offsets.
     */
    public long findBackwardOffsetFor( int offset, String text ) throws IOException {
        CharsetDecoder decoder = Charset.forName("ISO-8859-1").newDecoder();
        int sz = 10*1024;
        long startPtr = this.offset + offset;
        // Each pass covers [ptr, ptr + sz). With startPtr 15000 and a text of 4 chars, the first
        // chunk is 4760 to 15000. The next ptr is 4760 - 10240 + 4 = -5476, which clamps to 0 with
        // sz 4764. Because that sz is not 10 KiB, the loop stops after that chunk.
        long ptr = startPtr - sz;
        do {
            if( ptr < 0 ) {
                ptr = 0;
                sz = (int)startPtr;
            }
            ByteBuffer bb = this.ch.map( FileChannel.MapMode.READ_ONLY, ptr, sz );
            CharBuffer cb = decoder.decode( bb );
            int matchIndex = cb.toString().lastIndexOf( text );
            if( matchIndex != -1 ) {
                logger.info( "The new matching index is:" + (ptr + matchIndex) + "(" + Long.toHexString(ptr + matchIndex) + ")" );
                return (ptr + matchIndex);
            }
            // Consecutive chunks overlap by the pattern length, so a match that crosses a chunk
            // boundary is still found.
            startPtr = ptr + text.length();
            ptr = ptr - sz + text.length();
        } while( sz == 10*1024 );
        return -1;
    }

    public long findForwardOffsetFor( int offset, String text ) throws IOException {
        CharsetDecoder decoder = Charset.forName("ISO-8859-1").newDecoder();
        long ptr = this.offset + offset;
        int sz = 10 * 1024;
        do {
            // Shrinks the final chunk to the end of the file. The loop only stops once a chunk
            // comes out shorter than 10 KiB.
            if( ptr + sz > this.totalSize ) {
                sz = (int)(this.totalSize - ptr);
            }
            ByteBuffer bb = this.ch.map( FileChannel.MapMode.READ_ONLY, ptr, sz );
            CharBuffer cb = decoder.decode( bb );
            int matchIndex = cb.toString().indexOf( text );
            if( matchIndex != -1 ) {
                logger.info( "The new matching index is:" + (ptr + matchIndex) + "(" + Long.toHexString(ptr + matchIndex) + ")" );
                return (ptr + matchIndex);
            }
            // Steps back by the pattern length so that a match split across chunks is found. With
            // total 15000 and a start of 0, the second chunk runs from 10236 to 15000.
            ptr = ptr + sz - text.length();
        } while( sz == 10*1024 );
        return -1;
    }

    public long findBackwardOffsetFor( int offset, byte[] bytes ) throws IOException {
        int sz = 10*1024;
        long startPtr = this.offset + offset;
        long ptr = startPtr - sz;
        do {
            if( ptr < 0 ) {
                ptr = 0;
                sz = (int)startPtr;
            }
            ByteBuffer bb = this.ch.map( FileChannel.MapMode.READ_ONLY, ptr, sz );
            // The last match of the chunk, as in the text search above.
            int matchIndex = Charset.forName("ISO-8859-1").decode( bb ).toString().lastIndexOf( new String( bytes, "ISO-8859-1" ) );
            if( matchIndex != -1 ) {
                logger.info( "The new matching index is:" + (ptr + matchIndex) + "(" + Long.toHexString(ptr + matchIndex) + ")" );
                return (ptr + matchIndex);
            }
            // Same overlapping step and clamp as in the backward text search.
            startPtr = ptr + bytes.length;
            ptr = ptr - sz + bytes.length;
        } while( sz == 10*1024 );
        return -1;
    }

    public long findForwardOffsetFor( int offset, byte[] bytes ) throws IOException {
        long ptr = this.offset + offset;
        int sz = 10 * 1024;
        do {
            if( ptr + sz > this.totalSize ) {
                sz = (int)(this.totalSize - ptr);
            }
            ByteBuffer bb = this.ch.map( FileChannel.MapMode.READ_ONLY, ptr, sz );
            // Compares raw bytes directly, with no decoding.
            int matchIndex = this.findInBuffer( bb, bytes );
            if( matchIndex != -1 ) {
                logger.info( "The new matching index is:" + (ptr + matchIndex) + "(" + Long.toHexString(ptr + matchIndex) + ")" );
                return (ptr + matchIndex);
            }
            ptr = ptr + sz - bytes.length;
            
        } while( sz == 10*1024 );
        return -1;        
    }

    /**
     * Naive scan that returns the first match index relative to buffer position 0, using absolute
     * get. An empty pattern matches at 0. A buffer shorter than the pattern returns -1.
     */
    protected int findInBuffer( ByteBuffer bb, byte[] bytes ) {
        for( int i = 0; i <= bb.limit() - bytes.length; i++ ) {
            boolean match = true;
            for( int j = 0; j < bytes.length; j++ ) {
                if( bb.get(i+j) != bytes[j] ) {
                    match = false;
                    break;
                }
            }
            if( match ) {
                return i;
            }
        }
        return -1;
    }
}
