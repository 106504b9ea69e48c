/*
 * Stand-in for the SMS activation (billing) service com.easestudio.sms.a,
 * which can't be had here. It reads the free-activation count of each level
 * from its settings resource (one number a line, level 0 first) and answers
 * every level unpaid. Only a test's own call to markPaid makes a level paid.
 */
package com.easestudio.sms;

import java.io.IOException;
import java.io.InputStream;

import unnamed.MainScreen;

public final class a {
    private final int[] freeCounts;
    private final boolean[] paid;
    private MainScreen listener;

    private a(int[] freeCounts) {
        this.freeCounts = freeCounts;
        this.paid = new boolean[freeCounts.length];
    }

    // opens the service with its settings resource
    public static a a(String settings) throws IOException {
        InputStream in = "".getClass().getResourceAsStream(settings);
        if (in == null) {
            throw new IOException(settings + " could not be found");
        }
        StringBuffer text = new StringBuffer();
        int c;
        while ((c = in.read()) != -1) {
            text.append((char) c);
        }
        in.close();
        String[] lines = text.toString().trim().split("\\s+");
        int[] counts = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            counts[i] = Integer.parseInt(lines[i]);
        }
        return new a(counts);
    }

    // registers the screen that hears the activation results
    public void a(MainScreen listener) {
        this.listener = listener;
    }

    // whether an activation level is paid
    public boolean b(int level) {
        return paid[level];
    }

    // the count of free activations of a level
    public int a(int level) {
        return freeCounts[level];
    }

    // "activate": no payment goes through here, so the answer is the level's paid state
    public void a(int level, boolean flag) {
        listener.onActivationResult(level, paid[level]);
    }

    // a test's own call: the level counts as paid from now on
    public void markPaid(int level) {
        paid[level] = true;
    }
}
