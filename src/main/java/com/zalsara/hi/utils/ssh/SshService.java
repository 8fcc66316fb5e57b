package com.zalsara.hi.utils.ssh;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.zalsara.hi.utils.CountDown;
import com.zalsara.hi.utils.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.ConnectException;
import java.text.MessageFormat;
import java.util.Properties;

public class SshService implements AutoCloseable {
    private static final Logger logger = Logger.getLogger(SshService.class);

    private Session session;
    private String hostIp;
    private String username;
    private String password;
    private String privateKeyFile;

    private static final String FILE_NOT_FOUND_ERROR =  "No such file or directory";

    private static final int SCP_BUFFER_SIZE = 1024;

    /**
     * Creates ssh connection to host with password authentication.
     *
     * @param host IP address or host name of target system
     * @param username User to use for connection
     * @param password User password to to use for connection
     *
     * @throws IOException in case of I/O errors
     * @throws JSchException in case of jsch errors
     * @throws SshAuthException in case of error in establishing a SSH session
     * @throws SshDisabledException in case SSH is disabled on the host to be managed
     */
    public SshService(String host, String username, String password) throws IOException, JSchException, SshAuthException, SshDisabledException {
        this(host, username, password, null);
    }

    /**
     * Creates ssh connection to host with password authentication, or with public key
     * authentication if no password is given.
     *
     * @param host IP address or host name of target system
     * @param username User to use for connection
     * @param password User password to to use for connection
     * @param privateKeyFile Private key file used when no password is given
     *
     * @throws IOException in case of I/O errors
     * @throws JSchException in case of jsch errors
     * @throws SshAuthException in case of error in establishing a SSH session
     * @throws SshDisabledException in case SSH is disabled on the host to be managed
     */
    public SshService(String host, String username, String password, String privateKeyFile)
            throws SshAuthException, SshDisabledException, JSchException, IOException {
        this.hostIp = host;
        this.username = username;
        this.password = password;
        this.privateKeyFile = privateKeyFile;

        // A non-empty password wins even if a key file is also given; the key file is used only
        // without a password.
        if(!Strings.isNullOrEmpty(password)) {
            establishSshSession();
        }
        else if(!Strings.isNullOrEmpty(privateKeyFile)) {
            establishSshSessionWithoutPassword();
        }
        else {
            throw new IllegalArgumentException("Either password or private key file needs to be provided");
        }
    }

    /**
     * Establishes ssh connection to host with password based authentication.
     *
     * @throws IOException in case of I/O errors
     * @throws JSchException in case of jsch errors
     * @throws SshAuthException in case SSH fails to establish session
     * @throws SshDisabledException in case SSH is disabled on the host to be managed
     */
    private void establishSshSession() throws IOException, JSchException, SshAuthException, SshDisabledException {
        JSch jSch = new JSch();

        // The port is fixed at 22; the host's address or name cannot carry another port.
        session = jSch.getSession(username, hostIp, 22);
        session.setPassword(password);

        Properties config = new Properties();
        // Host keys are not checked against a known-hosts list, so a host seen for the first time
        // can still connect.
        config.put("StrictHostKeyChecking", "no");
        session.setConfig(config);

        logger.info("Connecting via SSH to {0} with username {1}", hostIp, username);

        try {
            session.connect();
        }
        catch (JSchException e) {
            // The checks run in order: auth failure, then refused connection. A timeout is only
            // logged, and every other case rethrows the original JSchException.
            if (e.getMessage().contains("Auth cancel")){
                throw new SshAuthException("Check that the correct username and password was provided.");
            }
            if (e.getCause() instanceof ConnectException && e.getCause().getMessage().contains("Connection refused")) {
                throw new SshDisabledException("Check that the host has SSH enabled.");
            }
            if (e.getCause() instanceof ConnectException && e.getCause().getMessage().contains("Connection timed out")) {
                logger.error("Check that the host is reachable.");
            }
            throw e;
        }
    }

    /**
     * Establishes ssh connection to host with public key based authentication.
     *
     * @throws IOException in case of I/O errors
     * @throws JSchException in case of jsch errors
     * @throws SshAuthException in case SSH fails to establish session
     * @throws SshDisabledException in case SSH is disabled on the host to be managed
     */
    public void establishSshSessionWithoutPassword() throws IOException, JSchException, SshAuthException, SshDisabledException {
        JSch jSch = new JSch();
        // The key file is loaded before the session exists, so a missing or unreadable key fails
        // here, outside the try.
        jSch.addIdentity(privateKeyFile);

        logger.info("Identity added to jsch");

        try {
            session = jSch.getSession(username, hostIp, 22);
            logger.info("Setting PreferredAuthentications to publickey");
            // Only public key authentication is offered, so a rejected key ends in "Auth cancel"
            // rather than a password prompt.
            session.setConfig("PreferredAuthentications", "publickey");

            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            session.setConfig(config);

            logger.info("Connecting via SSH to {0} with username {1}", hostIp, username);
            session.connect();
            logger.info("Session connected using public key authentication");
        } catch (JSchException e) {
            if (e.getMessage().contains("Auth cancel")) {
                throw new SshAuthException("Public key based authentication did not succeed");
            }
            if (e.getCause() instanceof ConnectException && e.getCause().getMessage().contains("Connection refused")) {
                throw new SshDisabledException("Check that the host has SSH enabled.");
            }
            if (e.getCause() instanceof ConnectException && e.getCause().getMessage().contains("Connection timed out")) {
                logger.error("Check that the host is reachable.");
            }
            throw e;
        }
    }

    /**
     * Disconnects the current ssh session
     */
    public void disconnect() {
        if (session != null) {
            session.disconnect();
            // A null session marks the service as disconnected. Later operations throw
            // IllegalStateException, and calling disconnect again only logs.
            session = null;
        } else {
            logger.info("Already disconnected. No active SSH session to the host {0}", hostIp);
        }
    }

    /**
     * Writes file. If it exists it will be overwritten.
     *
     * @param input The contents of the file
     * @param targetFilePath The absolute path to the target
     */
    @VisibleForTesting
    public void writeFile(String input, String targetFilePath) throws JSchException, SftpException, IOException {
        if (session == null) {
            throw new IllegalStateException("Ssh session is disconnected");
        }
        logger.debug("Opening sftp channel");
        ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
        logger.debug("Connecting on sftp channel");
        channel.connect();
        logger.debug("Channel connected");
        logger.info("Writing file {0} on {1}", targetFilePath, session.getHost());
        try {
            OutputStream out = channel.put(targetFilePath);
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(input);
            writer.flush();
            // Closing the writer closes the sftp put stream, which finishes the upload. The text
            // is encoded with the platform default charset.
            writer.close();
            // Waits a bounded time for the channel to close, so the logged exit status has a
            // chance to be final.
            CountDown countDown = new CountDown(500, 1);
            while (!channel.isClosed() && countDown.keepGoing()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            logger.debug("channel {0}, exit status {1}", channel.isClosed() ? "closed" : "still open", channel.getExitStatus());
        } catch (Exception ex) {
            logger.error("Failed to write output file {0} to host {1}", targetFilePath, session.getHost());
            throw ex;
        } finally {
            // Only the sftp channel is closed; the session stays open for further calls.
            channel.disconnect();
        }
    }

    /**
     * Writes file in Sync Mode. If it exists it will be overwritten.
     *
     * @param targetFilePath The absolute path to the target
     * @param sourceFile The source file which needs to be copied to targetFilePath
     */
    public void writeFileInSyncMode(String sourceFile, String targetFilePath) throws JSchException, SftpException, IOException {
        if (session == null) {
            throw new IllegalStateException("Ssh session is disconnected");
        }

        ChannelSftp channel = (ChannelSftp)session.openChannel("sftp");
        channel.connect();

        logger.info("Writing file {0} on {1} in Sync mode", targetFilePath, session.getHost());

        try {
            // targetFilePath is a directory here, and the file keeps its source name. For example,
            // /tmp/a.txt sent to /opt/x ends up as /opt/x/a.txt.
            channel.cd(targetFilePath);
            File f = new File(sourceFile);
            try (FileInputStream fileInputStream = new FileInputStream(f)) {
                channel.put(fileInputStream, f.getName());
            }
        } catch (Exception ex) {
            logger.error("Failed to write file {0} to host {1}", sourceFile, session.getHost());
            throw ex;
        } finally {
            channel.disconnect();
        }
    }

    /**
     * Writes a file using scp over the current session using the sourceFile as input.
     * If the file exists on the target system it will be overwritten.
     *
     * @param sourceFile Path to file to be copied to target
     * @param targetFilePath Path to target file name. The filename needs to be valid on the target system,
     * new target name will not be generated.
     * @throws IOException if there is an error copying the file
     * @throws JSchException if the session or channel is in failed state
     */
    public void writeFileUsingScp(String sourceFile, String targetFilePath) throws JSchException, IOException {
        if (session == null) {
            throw new IllegalStateException("Ssh session is disconnected");
        }

        String scpCommand = "scp -t " + targetFilePath;

        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand(scpCommand);

        // Both streams are taken before connect so that the first acknowledgement from the remote
        // scp is not lost.
        try (OutputStream out = channel.getOutputStream();
             InputStream in = channel.getInputStream();) {
            channel.connect();

            // The remote "scp -t" sends one zero byte when it is ready to receive the header.
            checkInputStreamForErrors(in);
            File file = new File(sourceFile);
            long fileSize = file.length();

            // scp header: mode, size in bytes and name. For example, a 1500-byte report.txt gives
            // "C0644 1500 report.txt\n", and the content is then sent in reads of 1024 and 476
            // bytes.
            String command = "C0644 " + fileSize + " " + file.getName()+ "\n";

            out.write(command.getBytes());
            out.flush();

            checkInputStreamForErrors(in);

            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                byte[] buffer = new byte[SCP_BUFFER_SIZE];
                int done = 0;
                int totalDone = 0;
                while ((done = fileInputStream.read(buffer, 0, buffer.length)) > 0) {
                    out.write(buffer, 0, done);
                    totalDone += done;
                }
                logger.info("Copied {0} bytes of file content using scp", totalDone);
                // Send null byte to mark end of file content
                buffer[0] = 0;
                out.write(buffer, 0, 1);
                out.flush();
                checkInputStreamForErrors(in);
            }
        }
        finally {
            channel.disconnect();
        }
    }

    /**
     * Reads the scp acknowledgement byte; anything other than 0 is treated as an error
     * and the rest of the line is used as the error message.
     */
    private void checkInputStreamForErrors(InputStream in) throws IOException {
        // The first byte is the status: 0 means success, and any positive value is followed by a
        // message line up to '\n'. A -1 (end of stream) also throws, with a null message.
        int byteRead = 0;
        byteRead = in.read();
        String error = null;
        if (byteRead > 0) {
            StringBuffer sb = new StringBuffer();
            while (true) {
                int nextByte = in.read();
                if (nextByte == -1) {
                    break;
                }
                sb.append((char) nextByte);
                if (nextByte == '\n') {
                    break;
                }
            }
            error = sb.toString();
        }

        if (byteRead != 0) {
            throw new IOException(MessageFormat.format("Error seen from inputStream : {0}", error));
        }
    }

    /**
     * Executes the specified command on remote host and returns the result.
     *
     * @param command The command to be executed on remote host
     */
    @VisibleForTesting
    public String executeCommand(String command) throws JSchException, IOException {
        if (session == null) {
            throw new IllegalStateException("Ssh session is disconnected");
        }

        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand(command);
        // No stdin is sent to the remote command.
        channel.setInputStream(null);
        // stderr is gathered in memory, so a command that writes much to it cannot block stdout.
        ByteArrayOutputStream errOut = new ByteArrayOutputStream();
        channel.setErrStream(errOut);

        logger.info("Executing on {0}: {1}", session.getHost(), command);
        try (InputStream in = channel.getInputStream();
                InputStreamReader inReader = new InputStreamReader(in);
                BufferedReader reader = new BufferedReader(inReader)) {
            // Connecting after the streams are set up means no early output is missed.
            channel.connect();

            final StringBuilder result = new StringBuilder();
            String line;
            // readLine drops line breaks, so lines are concatenated. Output "a\nb" returns "ab".
            while((line = reader.readLine()) != null) {
                result.append(line);
                logger.debug(line);
            }
            // stderr is appended only after all of stdout has been read, and it also goes into the
            // returned string.
            BufferedReader error = new BufferedReader(new StringReader(errOut.toString()));
            while((line = error.readLine()) != null) {
                result.append(line);
                logger.error(line);
            }

            // Waits a bounded time for the channel to close, so the logged exit status is the
            // command's rather than -1.
            CountDown countDown = new CountDown(500, 1);
            while (!channel.isClosed() && countDown.keepGoing()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    logger.debug("Interrupted while waiting for channel to close");
                }
            }
            logger.debug("channel {0}, exit status {1}", channel.isClosed() ? "closed" : "still open", channel.getExitStatus());
            return result.toString();
        } finally {
            channel.disconnect();
        }
    }

    /**
     * Returns true if the specified file exists on remote host false otherwise.
     *
     * @param filePath The file to be verified
     */
    public boolean verifyFileExists(String filePath) throws IOException, JSchException {
        // Each ' in the path becomes '\'' inside single quotes so the shell sees one literal
        // argument. For example, a'b gives ls -ltr 'a'\''b'. The doubled '' in the pattern is
        // MessageFormat's escape for one quote.
        String result = this.executeCommand(MessageFormat.format("ls -ltr ''{0}''", filePath.replace("'", "'\\''")));
        // Only this message means absent. Any other output, including other errors, returns true.
        return !result.contains(FILE_NOT_FOUND_ERROR);
    }

    @Override
    public void close() {
        this.disconnect();
    }

    public boolean isDisconnected() {
        return session == null;
    }

}
