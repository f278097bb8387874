/*
 * Process-wide flag lock for a shared socket: lock waits until the flag is free and claims it,
 * while unlock and init free it without checking who holds it.
 */
package com.norrira.ltcontrol;

public class M2MSocketMutex {
    private static volatile boolean IsSocketFree = true;

    public static void init() {
        IsSocketFree = true;
    }

    public static synchronized void lock() {
        if (true == IsSocketFree) {
            IsSocketFree = false;
        } else {
            // Polls every 100 ms, and interrupts are logged while waiting goes on; the class
            // monitor stays held, so other lock callers queue behind it.
            while(false == IsSocketFree) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            IsSocketFree = false;
        }
    }

    public static void unlock() {
        IsSocketFree = true;
    }
}
