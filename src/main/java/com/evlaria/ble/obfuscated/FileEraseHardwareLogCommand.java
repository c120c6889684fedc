/*
 * Erase command whose buildData selects file handle 16 through the inherited setFileHandle. Only
 * the handle and name differ from FileEraseCommand.
 */
package com.evlaria.ble.obfuscated;

public class FileEraseHardwareLogCommand extends FileEraseCommand
{
    public FileEraseHardwareLogCommand()
    {
        super();
    }

    public void buildData()
    {
        super.setFileHandle((short)16);
    }

    @Override
    public String getName()
    {
        return "fileEraseHardwareLog";
    }
}
