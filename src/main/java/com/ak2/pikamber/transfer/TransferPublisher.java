/*
 * Uploads a stream to a temporary remote file with a random name and checks it before giving it
 * the final name. The check compares the uploaded byte count and SHA-256 with the remote size and
 * with a full read-back of the file. test runs the same check on a random payload and then deletes
 * the file. Every stage polls the thread's interrupt flag and throws InterruptedIOException. On
 * most failures the temporary file is deleted as a best effort.
 */
package com.ak2.pikamber.transfer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Streams data through SHA-256 verification into a temporary remote file before publishing it.
 */
public final class TransferPublisher {
    private static final int BUFFER_SIZE = 64 * 1024;

    private TransferPublisher() {
    }

    public static void send(RemoteStore store, String finalName, InputStream input) throws IOException {
        Objects.requireNonNull(store, "Remote store is required");
        Objects.requireNonNull(input, "Input stream is required");
        RemotePaths.finalName(finalName);
        String temporaryName = temporaryName();
        // Together these flags decide cleanup: the temporary file is deleted only if createNew
        // returned and the rename handler did not ask to keep it.
        boolean temporaryCreated = false;
        boolean keepTemporary = false;
        try {
            checkInterrupted();
            OutputStream output = store.createNew(temporaryName);
            temporaryCreated = true;
            verifyUpload(store, temporaryName, input, output);
            checkInterrupted();
            try {
                store.renameReplacing(temporaryName, finalName);
            } catch (FileAlreadyExistsException e) {
                // Rethrown before the generic handler, so keepTemporary stays false and the outer
                // catch still deletes the temporary file.
                throw e;
            } catch (Throwable t) {
                // Rename failures other than an existing target leave the temporary file in place.
                keepTemporary = true;
                throw t;
            }
        } catch (Throwable t) {
            if (temporaryCreated && !keepTemporary) {
                deleteBestEffort(store, temporaryName);
            }
            throw t;
        }
    }

    public static void test(RemoteStore store) throws IOException {
        Objects.requireNonNull(store, "Remote store is required");
        String temporaryName = temporaryName();
        // A UUID string gives 36 ASCII bytes, so each test writes different content under a
        // different name.
        byte[] payload = UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII);
        boolean temporaryCreated = false;
        try {
            checkInterrupted();
            OutputStream output = store.createNew(temporaryName);
            temporaryCreated = true;
            verifyUpload(store, temporaryName, new ByteArrayInputStream(payload), output);
            checkInterrupted();
            store.delete(temporaryName);
        } catch (Throwable t) {
            // The payload is zeroed on both the failure path and the success path at the end.
            Arrays.fill(payload, (byte) 0);
            if (temporaryCreated) {
                deleteBestEffort(store, temporaryName);
            }
            throw t;
        }
        Arrays.fill(payload, (byte) 0);
    }

    private static void verifyUpload(
            RemoteStore store,
            String temporaryName,
            InputStream input,
            OutputStream output) throws IOException {
        MessageDigest uploadDigest = sha256();
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            long uploadedSize;
            // Closing the output here, before the store flush and the size checks, means every
            // byte written has been handed off before the remote size is compared.
            try (OutputStream target = output) {
                uploadedSize = copy(input, target, uploadDigest, buffer);
                checkInterrupted();
                target.flush();
            }
            checkInterrupted();
            store.flush(temporaryName);
            checkInterrupted();
            // The size is checked here, before the read-back, and again afterwards. A file that
            // changes while being read fails the second check.
            if (store.size(temporaryName) != uploadedSize) {
                throw new IOException("Remote file size verification failed");
            }

            MessageDigest readbackDigest = sha256();
            long readbackSize;
            try (InputStream remote = store.openRead(temporaryName)) {
                // A null output makes copy only count and hash the remote bytes.
                readbackSize = copy(remote, null, readbackDigest, buffer);
            }
            checkInterrupted();
            if (readbackSize != uploadedSize || store.size(temporaryName) != uploadedSize) {
                throw new IOException("Remote file size verification failed");
            }
            // The two digests come from the same algorithm, so they match only if the read-back
            // bytes hash the same as the bytes that were uploaded.
            if (!MessageDigest.isEqual(uploadDigest.digest(), readbackDigest.digest())) {
                throw new IOException("Remote file SHA-256 verification failed");
            }
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
    }

    private static long copy(
            InputStream input,
            OutputStream output,
            MessageDigest digest,
            byte[] buffer) throws IOException {
        long total = 0;
        while (true) {
            checkInterrupted();
            int read = input.read(buffer);
            checkInterrupted();
            if (read < 0) {
                return total;
            }
            // A zero-byte read falls back to a single-byte read, so the loop always either
            // advances or ends. For example, read returns 0, then read() returns 65, and the byte
            // is stored in buffer[0] with read set to 1.
            if (read == 0) {
                int single = input.read();
                checkInterrupted();
                if (single < 0) {
                    return total;
                }
                buffer[0] = (byte) single;
                read = 1;
            }
            // This guard stops total from overflowing. If total is Long.MAX_VALUE - 10 and read is
            // 64, the check throws instead of wrapping to a negative value.
            if (Long.MAX_VALUE - total < read) {
                throw new IOException("Input exceeds the supported file size");
            }
            if (output != null) {
                output.write(buffer, 0, read);
            }
            digest.update(buffer, 0, read);
            total += read;
        }
    }

    static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Transfer interrupted");
        }
    }

    private static String temporaryName() {
        return ".pikamber-" + UUID.randomUUID() + ".part";
    }

    private static void deleteBestEffort(RemoteStore store, String temporaryName) {
        // Thread.interrupted clears the flag so the delete runs without a pending interrupt. The
        // finally block sets it again so callers still see the interruption.
        boolean interrupted = Thread.interrupted();
        try {
            store.delete(temporaryName);
        } catch (IOException | RuntimeException ignored) {
            // Best effort: a failed delete is ignored.
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable");
        }
    }
}
