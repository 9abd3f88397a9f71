package com.ralnotro.middleware.genericmessage;

/**
 * Decides how MessageStorage treats a field id that is absent from a decoded message.
 */
public enum FieldTraits {
    /**
     * This field is mandatory. It must be present in the message.
     */
    MandatoryTraits,

    /**
     * This field is optional but does not have a default value. It need not be present in the message.
     */
    NonDefaultedOptionalTraits,

    /**
     * This field is optional and has a default value. If it is not present in the message it will be treated
     * as if the field is present and has the default value.
     */
    DefaultedOptionalTraits
}
