package com.evlaria.ble.obfuscated;

public class FileEraseActivityCommand extends FileEraseCommand
{
    public FileEraseActivityCommand()
    {
        super();
    }

    /**
     * Sets the fixed handle 256 on the erase command when data is built.
     */
    public void buildData()
    {
        super.setFileHandle((short)256);
    }

    @Override
    public String getName()
    {
        return "fileEraseActivity";
    }
}
