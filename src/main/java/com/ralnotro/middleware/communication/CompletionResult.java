package com.ralnotro.middleware.communication;

/**
 * Completion result
 */
public enum CompletionResult
{
    /**
     * The callback processed with success.
     */
    COMPLETION_RESULT_OK,
    /**
     * We should close the communication.
     */
    COMPLETION_RESULT_CLOSE_SOCKET
}
