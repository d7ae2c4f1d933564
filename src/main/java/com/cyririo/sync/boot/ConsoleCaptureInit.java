package com.cyririo.sync.boot;

import com.cyririo.sync.NovaSyncPlugin;
import com.cyririo.sync.ServerLogger;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Feeds the console's log records into {@link ServerLogger#addConsoleLine(String)}, the
 * 200-line buffer the dashboard console reads.
 *
 * <p>A {@link Handler} on the root {@code java.util.logging} logger sees every server and
 * plug-in logger that hands its records up to it. A handler left by an earlier enable in
 * the same JVM is replaced, so it never writes to a stale ServerLogger.
 *
 * <p>Not instantiable — static factory only.
 */
public final class ConsoleCaptureInit {

    /**
     * Static so each init call can find and remove the handler added by the previous call.
     */
    private static Handler installed;

    private ConsoleCaptureInit() {}

    /**
     * Synchronized so two concurrent calls can't both add a handler and lose track of one.
     */
    public static synchronized void init(NovaSyncPlugin plugin) {
        ServerLogger serverLogger = plugin.getServerLogger();
        if (serverLogger == null) {
            plugin.getLogger().warning("[Console] ServerLogger not initialised — console capture disabled");
            return;
        }
        Logger root = Logger.getLogger("");
        if (installed != null) root.removeHandler(installed);
        Formatter formatter = new SimpleFormatter();
        installed = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Never logs from here: a record written inside publish would come back to it.
                try {
                    // formatMessage fills in only the message parameters; there is no timestamp or
                    // logger name, unlike SimpleFormatter.format.
                    String msg = formatter.formatMessage(record);
                    // Only the throwable's toString, meaning its class and message, is kept; no
                    // stack trace.
                    if (record.getThrown() != null) msg += " " + record.getThrown();
                    serverLogger.addConsoleLine("[" + record.getLevel().getName() + "] " + msg);
                } catch (Throwable ignored) {}
            }

            @Override public void flush() {}
            @Override public void close() {}
        };
        root.addHandler(installed);
        plugin.getLogger().info("[Console] capture installed — console output feeds the dashboard console");
    }
}
