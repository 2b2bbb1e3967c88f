/*
 * Opens a pipe through native code; initPipe fills both descriptors, and dispose closes both.
 * StreamPlayer gives out to the fetcher thread and in to the decoder thread.
 */
package com.FenneLia.MPGDecoder;

import java.io.FileDescriptor;

public class NativePipeWraper {
    /* file descriptors of pipe:one side of connection (in) and other (out) */
    public FileDescriptor in;
    public FileDescriptor out;

    public NativePipeWraper() {
        in = new FileDescriptor();
        out = new FileDescriptor();

        // A return of -1 means no pipe was opened, so no object is returned.
        if (initPipe(in, out) == -1) {
            throw new IllegalArgumentException("couldn't open pipe");
        }
    }
    
    public void dispose() {
        closeByFD(in);
        closeByFD(out);
    }

    private native int initPipe(FileDescriptor in, FileDescriptor out);

    private native int closeByFD(FileDescriptor in);
}
