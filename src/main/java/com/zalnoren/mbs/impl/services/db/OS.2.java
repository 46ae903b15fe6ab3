package com.zalnoren.mbs.impl.services.db;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps a stream so that once out is cleared, every write fails with "Closed" instead of reaching
 * the old stream.
 */
class OS extends OutputStream {

    OutputStream out;
    public OS(OutputStream os){
        out = os;
    }

    public void write(int b) throws IOException {
        if(out!=null)
            out.write(b);
        else
            throw new IOException("Closed");
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if(out!=null)
            out.write(b,off,len);
        else
            throw new IOException("Closed");
    }

}
