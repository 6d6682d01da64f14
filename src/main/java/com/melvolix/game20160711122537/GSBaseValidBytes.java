/*
 * Pairs a byte buffer with the number of its leading bytes that hold data, so the rest of a reused
 * buffer is ignored.
 */
package com.melvolix.game20160711122537;

public class GSBaseValidBytes
{
    public byte[] bytes = null;
    public int validBytesCount = 0;

    public GSBaseValidBytes()
    {

    }

    public GSBaseValidBytes(byte[] bytes, int validBytesCount)
    {
        this.bytes = bytes;
        this.validBytesCount = validBytesCount;
    }

}
