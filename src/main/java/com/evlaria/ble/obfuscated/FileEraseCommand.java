package com.evlaria.ble.obfuscated;

/**
 * Erases a file on the tracker: 08, then the handle as two little-endian bytes.
 */
public class FileEraseCommand extends FileHandleCommand
{
    public FileEraseCommand()
    {
        super();
    }

    @Override
    public void setFileHandle(short fileHandle)
    {
        super.setFileHandle(fileHandle);
        data[0] = (byte)8;
    }

    @Override
    public String getName()
    {
        return "fileErase";
    }
}
