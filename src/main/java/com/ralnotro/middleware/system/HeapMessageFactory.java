/*
 * The default IHeapMessageFactory: every call returns a new HeapMessage whose body has room for
 * length bytes but holds none yet.
 */
package com.ralnotro.middleware.system;

/**
 * Creates plain heap messages.
 */
public class HeapMessageFactory implements IHeapMessageFactory {
    /**
     * @see com.ralnotro.middleware.system.IHeapMessageFactory#createHeapMessage(char, int)
     */
    @Override
    public HeapMessage createHeapMessage(char type, int length) {
        return new HeapMessage(type, length);
    }
}
