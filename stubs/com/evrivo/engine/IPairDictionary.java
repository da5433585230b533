// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// a direction that has a reverse direction in the same base.
package com.evrivo.engine;

public interface IPairDictionary extends IDictionary {
    IPairDictionary getPair();
}
