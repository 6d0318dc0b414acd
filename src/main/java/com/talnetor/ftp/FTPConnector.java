/*
 * Transfers files over SFTP with the sshj library, keeping one SSH session that connect opens with
 * password authentication and disconnect closes. connect must run before put, get, deleteFile or
 * copyFile, because each of them opens a new SFTP channel on that session and closes it in a
 * finally block. put stages the bytes in a local temporary file, named with the configured prefix
 * and suffix, before uploading it. get collects the remote file in memory. Remote paths are joined
 * with the local platform's separator character.
 */
package com.talnetor.ftp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.InMemoryDestFile;

public class FTPConnector {

    private SSHClient ssh = null;
    /**
     * Both values go to File.createTempFile, which throws IllegalArgumentException when the prefix
     * is shorter than three characters.
     */
    private String prefix;
    private String suffix;

    public FTPConnector(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }
    private void _connect() throws IOException {
        ssh = new SSHClient();
        // The user's known_hosts entries are loaded so that the server's host key is checked
        // against them during connect.
        ssh.loadKnownHosts();
    }

    public void connect(String host, int port, String username, String password) throws IOException {
        _connect();
        ssh.connect(host, port);
        ssh.authPassword(username, password);
    }

    /**
     * Does nothing when connect was never called, because ssh is still null then.
     */
    public void disconnect() throws IOException {
        if (ssh != null)
            ssh.disconnect();
    }

    public void put(byte[] data, String dir) throws IOException {

        SFTPClient sftp = ssh.newSFTPClient();
        File tempFile = null;
        try {
            tempFile = File.createTempFile(prefix, suffix);
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(data);
            fos.flush();
            fos.close();
            sftp.put(new FileSystemFile(tempFile), dir);
        } finally {
            if (sftp != null)
                sftp.close();
            // The temporary file is deleted whether or not the upload succeeded.
            if(tempFile != null)
                tempFile.delete();
        }
    }

    public byte[] get(String dir, String filename) throws IOException {
        SFTPClient sftp = ssh.newSFTPClient();
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // On a Unix-like system, dir "/out" and filename "a.txt" give "/out/a.txt".
            String fullpath = dir + File.separatorChar + filename;
            // Every downloaded byte is written into baos, so the whole remote file is held in
            // memory.
            sftp.get(fullpath, new InMemoryDestFile() {
                public OutputStream getOutputStream() throws IOException {
                    return baos;
                }
            });
            return baos.toByteArray();
        } finally {
            if (sftp != null)
                sftp.close();
        }
    }

    public void deleteFile(String srcFolder, String srcFile) throws IOException {
        SFTPClient sftp = ssh.newSFTPClient();
        try {
            sftp.rm(srcFolder + File.separatorChar + srcFile);
        } finally {
            if (sftp != null)
                sftp.close();
        }
    }

    public void copyFile(String srcFolder, String srcFile, String destnFolder,
                         String destnFileName) throws IOException {
        SFTPClient sftp = ssh.newSFTPClient();
        try {
            // Uses rename, so the file is moved rather than duplicated and no longer exists under
            // its old path.
            sftp.rename(srcFolder + File.separatorChar + srcFile, destnFolder + File.separatorChar + destnFileName);
        } finally {
            if (sftp != null)
                sftp.close();
        }
    }
}
