// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// the info articles of a direction; getInfoText delivers one to listener slot 2.
package com.evrivo.engine;

public interface IBrandDictionary {
    int getNumberOfInfo();

    CharSequence getInfoName(int index) throws sldExceptionResource;

    void getInfoText(int index) throws sldExceptionResource;
}
