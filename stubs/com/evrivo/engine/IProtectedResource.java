// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// a base that is opened through a container and may be registered.
package com.evrivo.engine;

public interface IProtectedResource {
    void open(String path, String name, sldTranslatorListener[] listeners, sldPRC prc)
            throws sldExceptionResource, sldExceptionStr;

    default void initProtection() {
    }

    /** True only when the serial unlocks the base; the stand-in never accepts one. */
    default boolean registerSerialNumber(String serial, String platform) {
        return false;
    }

    default void saveRegistration() {
    }

    void close() throws sldExceptionResource;
}
