package com.ralnotro.middleware.communication;

/**
 * The Input class is a class that handle the loading from its settings.
 */
public abstract class Input {
    protected Settings settings;

    public Settings getSettings() {
        return settings;
    }

    /**
     * Handle a new message.
     */
    public abstract void onMessage(byte[] message, int arrayOffset, int size);

    /**
     * Gets the input name handled by the input.
     *
     * @return the input name.
     */
    public String getInputName() {
        // Subclasses must assign settings first, since settings.name is read without a null check.
        return settings.name;
    }

    public static class Settings {
        public String name;
    }
}
