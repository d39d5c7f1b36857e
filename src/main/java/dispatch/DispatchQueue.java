/*
 * Holds only the queue name given at construction and runs no work itself.
 */
package dispatch;

/**
 * A named work queue. The code only creates queues by name.
 */
public class DispatchQueue {

    final String name;

    public DispatchQueue(String name) {
        this.name = name;
    }
}
