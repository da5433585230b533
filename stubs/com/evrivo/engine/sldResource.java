// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// one record read from a PRC container; only the first size bytes of data are valid.
package com.evrivo.engine;

public class sldResource {
    public int size;
    public byte[] data;
}
