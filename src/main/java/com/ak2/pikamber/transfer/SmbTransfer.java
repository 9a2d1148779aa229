package com.ak2.pikamber.transfer;

import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.Share;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/**
 * Performs one-shot SMB2/3-only transfers after establishing a connection.
 */
public final class SmbTransfer {
    public void test(SmbSettings settings) throws IOException {
        execute(settings, store -> {
            TransferPublisher.test(store);
            return null;
        });
    }

    public void send(SmbSettings settings, String finalName, InputStream input) throws IOException {
        Objects.requireNonNull(input, "Input stream is required");
        RemotePaths.finalName(finalName);
        execute(settings, store -> {
            TransferPublisher.send(store, finalName, input);
            return null;
        });
    }

    public List<String> listCsv(SmbSettings settings) throws IOException {
        return execute(settings, SmbRemoteStore::listCsv);
    }

    public List<CatalogFile> listCatalogs(SmbSettings settings) throws IOException {
        return execute(settings, SmbRemoteStore::listCatalogs);
    }

    public CatalogFile downloadCatalog(
            SmbSettings settings,
            String fileName,
            OutputStream output,
            long expectedSize) throws IOException {
        Objects.requireNonNull(output, "Output stream is required");
        return execute(settings, store -> store.downloadCatalog(fileName, output, expectedSize));
    }

    public void downloadCsv(
            SmbSettings settings,
            String fileName,
            OutputStream output,
            long expectedSize) throws IOException {
        Objects.requireNonNull(output, "Output stream is required");
        execute(settings, store -> {
            store.downloadCsv(fileName, output, expectedSize);
            return null;
        });
    }

    static SmbConfig configuration() {
        return SmbConfig.builder()
                .withSigningRequired(true)
                .withSigningEnabled(true)
                .withDialects(
                        SMB2Dialect.SMB_3_1_1,
                        SMB2Dialect.SMB_3_0_2,
                        SMB2Dialect.SMB_3_0,
                        SMB2Dialect.SMB_2_1,
                        SMB2Dialect.SMB_2_0_2)
                .withMultiProtocolNegotiate(false)
                .withDfsEnabled(false)
                .withTimeout(30L, TimeUnit.SECONDS)
                .withSoTimeout(45L, TimeUnit.SECONDS)
                .withBufferSize(65536)
                .withSocketFactory(new TimeoutSocketFactory())
                .build();
    }

    private static <T> T execute(SmbSettings settings, Operation<T> operation) throws IOException {
        Objects.requireNonNull(settings, "Settings are required");
        TransferPublisher.checkInterrupted();
        char[] password = settings.getPassword();
        final AuthenticationContext authentication;
        try {
            authentication = new AuthenticationContext(
                    settings.getUsername(),
                    password,
                    settings.getDomain());
        } finally {
            Arrays.fill(password, '\u0000');
        }
        try {
            try (SMBClient client = new SMBClient(configuration())) {
                try (Connection connection = client.connect(settings.getHost())) {
                    TransferPublisher.checkInterrupted();
                    try (Session session = connection.authenticate(authentication)) {
                        TransferPublisher.checkInterrupted();
                        try (Share share = session.connectShare(settings.getShare())) {
                            if (!(share instanceof DiskShare)) {
                                throw new IOException("Destination is not a disk share");
                            }
                            try (SmbRemoteStore store = new SmbRemoteStore(
                                    (DiskShare) share,
                                    settings.getSubfolder())) {
                                return operation.run(store);
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (isInterrupted(e)) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("SMB transfer interrupted");
                }
                throw new IOException(
                        "SMB operation failed. Check the connection, folder permissions, and destination file locks.", e);
            }
        } finally {
            Arrays.fill(authentication.getPassword(), '\u0000');
        }
    }

    private static boolean isInterrupted(Throwable error) {
        if (Thread.currentThread().isInterrupted()) {
            return true;
        }
        Throwable current = error;
        for (int depth = 0; current != null && depth < 16; depth++) {
            if (current instanceof InterruptedException
                    || current instanceof InterruptedIOException
                    && !(current instanceof SocketTimeoutException)) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    private interface Operation<T> {
        T run(SmbRemoteStore store) throws IOException;
    }

    private static final class TimeoutSocketFactory extends SocketFactory {
        @Override
        public Socket createSocket() {
            return new Socket();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return connect(new InetSocketAddress(host, port), null);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return connect(new InetSocketAddress(host, port), null);
        }

        @Override
        public Socket createSocket(
                String host,
                int port,
                InetAddress localHost,
                int localPort) throws IOException {
            return connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
        }

        @Override
        public Socket createSocket(
                InetAddress host,
                int port,
                InetAddress localHost,
                int localPort) throws IOException {
            return connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
        }

        private Socket connect(InetSocketAddress remote, InetSocketAddress local) throws IOException {
            Socket socket = new Socket();
            try {
                if (local != null) {
                    socket.bind(local);
                }
                socket.connect(remote, 15_000);
                return socket;
            } catch (IOException | RuntimeException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                throw e;
            }
        }
    }
}
