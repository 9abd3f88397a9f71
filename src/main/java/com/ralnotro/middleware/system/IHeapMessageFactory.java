package com.ralnotro.middleware.system;

/**
 * Creates the heap messages a protocol decodes.
 */
public interface IHeapMessageFactory {
    /**
     * Creates a heap message.
     * @param type message type
     * @param length expected body length
     * @return HeapMessage
     */
    HeapMessage createHeapMessage(char type, int length);
}
