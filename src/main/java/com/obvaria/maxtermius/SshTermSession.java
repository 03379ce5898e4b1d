package com.obvaria.maxtermius;

import android.os.Handler;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import jackpal.androidterm.emulatorview.TermSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/** A terminal session on an SSH shell channel or on a local shell process. */
public class SshTermSession extends TermSession {

    public interface OpenCallback {
        void onOpen(SshTermSession session);
        void onError(String message);
    }

    private Session ssh;
    private ChannelShell channel;
    private Process process;

    /** Connects by password on a background thread; the callback runs on the handler's thread. */
    public static void openSsh(Host h, Handler handler, OpenCallback cb) {
        open(handler, cb, () -> {
            SshTermSession s = new SshTermSession();
            s.ssh = new JSch().getSession(h.username, h.hostname, h.port);
            s.ssh.setPassword(h.password);
            s.ssh.setConfig("StrictHostKeyChecking", "no");
            s.ssh.connect(15000);
            s.channel = (ChannelShell) s.ssh.openChannel("shell");
            s.channel.setPtyType("xterm-256color");
            InputStream in = s.channel.getInputStream();
            OutputStream out = s.channel.getOutputStream();
            s.channel.connect(15000);
            s.start(in, out);
            return s;
        });
    }

    /** Runs the local shell with its output and input joined to the session. */
    public static void openLocal(Handler handler, OpenCallback cb) {
        open(handler, cb, () -> {
            SshTermSession s = new SshTermSession();
            s.process = new ProcessBuilder("sh").redirectErrorStream(true).start();
            s.start(s.process.getInputStream(), s.process.getOutputStream());
            return s;
        });
    }

    private static void open(Handler handler, OpenCallback cb, Callable<SshTermSession> opener) {
        new Thread(() -> {
            try {
                SshTermSession s = opener.call();
                handler.post(() -> cb.onOpen(s));
            } catch (Exception e) {
                handler.post(() -> cb.onError(e.getMessage()));
            }
        }).start();
    }

    /** A shell on pipes has no line discipline: Enter's \r becomes \n there. */
    @Override public void write(String data) {
        super.write(process != null ? data.replace('\r', '\n') : data);
    }

    public boolean isClosed() { return !isRunning(); }

    @Override public void finish() {
        if (channel != null) channel.disconnect();
        if (ssh != null) ssh.disconnect();
        if (process != null) process.destroy();
        super.finish();
    }
}
