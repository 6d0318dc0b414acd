package com.talnetor.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.userauth.UserAuthException;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FTPConnectorTest {

    @TempDir
    static Path root;

    @TempDir
    static Path home;

    private static String userHome;

    private static SshServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "orders".equals(user) && "s3cret".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
        Files.createDirectories(root.resolve("in"));
        Files.createDirectories(root.resolve("out"));
        // The server's key is known under 127.0.0.1 only
        userHome = System.setProperty("user.home", home.toString());
        Files.createDirectories(home.resolve(".ssh"));
        Files.writeString(home.resolve(".ssh/known_hosts"), "[127.0.0.1]:" + server.getPort() + " "
                + PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
    }

    @AfterAll
    static void stopServer() throws IOException {
        server.stop();
        System.setProperty("user.home", userHome);
    }

    @Test
    void transfersMovesAndDeletesFiles() throws IOException {
        FTPConnector ftp = new FTPConnector("order", ".txt");
        ftp.connect("127.0.0.1", server.getPort(), "orders", "s3cret");
        byte[] data = "order A7".getBytes();
        ftp.put(data, "/in/a.txt");
        assertArrayEquals(data, Files.readAllBytes(root.resolve("in/a.txt")));
        assertArrayEquals(data, ftp.get("/in", "a.txt"));

        ftp.copyFile("/in", "a.txt", "/out", "b.txt");
        assertArrayEquals(data, Files.readAllBytes(root.resolve("out/b.txt")));
        assertFalse(Files.exists(root.resolve("in/a.txt")));

        ftp.deleteFile("/out", "b.txt");
        assertFalse(Files.exists(root.resolve("out/b.txt")));

        ftp.disconnect();
        assertThrows(IllegalStateException.class, () -> ftp.get("/in", "a.txt"));
    }

    @Test
    void wrongPasswordIsRefused() {
        FTPConnector ftp = new FTPConnector("order", ".txt");
        assertThrows(UserAuthException.class, () -> ftp.connect("127.0.0.1", server.getPort(), "orders", "wrong"));
    }

    @Test
    void unknownHostKeyIsRefused() {
        FTPConnector ftp = new FTPConnector("order", ".txt");
        assertThrows(TransportException.class, () -> ftp.connect("localhost", server.getPort(), "orders", "s3cret"));
    }
}
