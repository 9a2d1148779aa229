/*
 * Operations a transfer needs on a remote folder: create a new file by name, read it back, check
 * its size, flush it, publish it with a replacing rename, or delete it.
 */
package com.ak2.pikamber.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface RemoteStore {
    OutputStream createNew(String name) throws IOException;
    InputStream openRead(String name) throws IOException;
    long size(String name) throws IOException;
    void flush(String name) throws IOException;
    void renameReplacing(String sourceName, String destinationName) throws IOException;
    void delete(String name) throws IOException;
}
