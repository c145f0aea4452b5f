package unnamed;

/**
 * Lets one request at a time be written: acquire waits while another thread holds the gate. A
 * thread that acquires again while holding it keeps it (a request it left unfinished).
 */
public final class RequestGate {
    private Thread holder = null;

    public synchronized void acquire() {
        while (this.holder != null && this.holder != Thread.currentThread()) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                return;
            }
        }
        this.holder = Thread.currentThread();
    }

    public synchronized void release() {
        this.holder = null;
        this.notifyAll();
    }
}
