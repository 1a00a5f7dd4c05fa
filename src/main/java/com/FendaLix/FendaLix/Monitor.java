/*
 * Pairs a flag with Java's wait and notify under the object lock, so one Wait consumes one Signal,
 * whichever comes first.
 */
package com.FendaLix.FendaLix;

/**
 * <p>Lets one thread wait until another signals it. A signal that comes before the wait is kept, so it is not
 * lost.</p>
 */
public class Monitor
{
    private boolean signalled = false;

    /**
     * <p>Blocks until the monitor is signalled, then clears the signal.</p>
     */
    public synchronized void Wait()
    {
	while (!signalled) {
	    try {
		wait();
	    } catch (InterruptedException ie) {
	    }
	}
	// Clearing makes the next Wait block until another Signal arrives.
	signalled = false;
    }

    /**
     * <p>Signals the monitor, releasing a waiting thread.</p>
     */
    public synchronized void Signal()
    {
	signalled = true;
	notify();
    }
}
