package com.zalsara.hi.utils.ssh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs an SSH server on 127.0.0.1:22, the port SshService connects to, so it needs root. It runs
 * each command through /bin/sh, as a login shell would.
 */
class SshServiceTest {

    /**
     * The static temp directory is shared by all tests and exists before startServer runs.
     */
    @TempDir
    static Path dir;
    static SshServer server;
    static Path privateKey;

    @BeforeAll
    static void startServer() throws Exception {
        privateKey = dir.resolve("id_rsa");
        // The private key is written for the client. The public key goes into authorized_keys,
        // which the server reads.
        KeyPair keyPair = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        keyPair.writePrivateKey(privateKey.toString());
        keyPair.writePublicKey(dir.resolve("authorized_keys").toString(), "tester");
        // dispose wipes the key material once both files are written.
        keyPair.dispose();

        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(22);
        // The host key is generated once into host.ser and reused.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.ser")));
        server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(dir.resolve("authorized_keys")));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // SCP commands are handled by the factory. Any other command goes to the delegate, which
        // runs it through /bin/sh -c.
        server.setCommandFactory(new ScpCommandFactory.Builder().withDelegate(
                (channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel)).build());
        server.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        // true stops the server immediately rather than waiting for sessions to close.
        server.stop(true);
    }

    private static void exercise(SshService ssh, String tag) throws Exception {
        Path folder = Files.createDirectories(dir.resolve(tag));
        // The trailing newline of echo is not in the result.
        assertEquals("hello", ssh.executeCommand("echo hello"));
        // Client and server share one file system, so the local key file counts as a remote file.
        assertTrue(ssh.verifyFileExists(privateKey.toString()));
        assertFalse(ssh.verifyFileExists(folder.resolve("absent").toString()));

        ssh.writeFile("written text", folder.resolve("written.txt").toString());
        assertEquals("written text", Files.readString(folder.resolve("written.txt")));

        Path source = Files.writeString(dir.resolve(tag + "-source.bin"), "copied bytes\n");
        Path target = Files.createDirectories(folder.resolve("sync"));
        // Sync mode copies into the target directory under the source's file name.
        ssh.writeFileInSyncMode(source.toString(), target.toString());
        assertEquals("copied bytes\n", Files.readString(target.resolve(source.getFileName())));

        // Bytes are compared so that any change to the content fails the test.
        ssh.writeFileUsingScp(source.toString(), folder.resolve("scp.bin").toString());
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(folder.resolve("scp.bin")));

        ssh.close();
        assertTrue(ssh.isDisconnected());
        // After close, commands throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> ssh.executeCommand("echo late"));
    }

    @Test
    void worksWithPassword() throws Exception {
        SshService ssh = new SshService("127.0.0.1", "tester", "secret");
        // Three million x characters go to stderr. The 20-second cap turns a hang on that much
        // output into a failure.
        String result = assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> ssh.executeCommand("head -c 3000000 /dev/zero | tr '\\0' x >&2; echo done"));
        // stdout comes first in the result: "done" (4) plus 3000000 x's makes 3000004, with the
        // newline dropped.
        assertEquals(3000004, result.length());
        assertTrue(result.startsWith("donexxx"));
        exercise(ssh, "password");
    }

    @Test
    void worksWithPrivateKey() throws Exception {
        // A null password with a key path logs in by key.
        exercise(new SshService("127.0.0.1", "tester", null, privateKey.toString()), "key");
    }

    @Test
    void failsOnBadCredentialsAndClosedHost() {
        // A wrong password fails in the constructor with JSch's "Auth fail" message.
        JSchException wrongPassword = assertThrows(JSchException.class, () -> new SshService("127.0.0.1", "tester", "wrong"));
        assertTrue(wrongPassword.getMessage().startsWith("Auth fail"), wrongPassword.getMessage());
        assertThrows(SshDisabledException.class, () -> new SshService("127.0.0.2", "tester", "secret"));
        // Neither a password nor a key is given, so the constructor refuses.
        assertThrows(IllegalArgumentException.class, () -> new SshService("127.0.0.1", "tester", null, null));
    }
}
