/*
 * Erase command whose buildData picks SyncRequest.ACTIVITY_FILE_HANDLE through the inherited
 * setFileHandle. Only the handle and name differ from FileEraseCommand.
 */
package com.evlaria.ble.obfuscated;

public class FileEraseActivityCommand extends FileEraseCommand
{
    public FileEraseActivityCommand()
    {
        super();
    }

    public void buildData()
    {
        super.setFileHandle(SyncRequest.ACTIVITY_FILE_HANDLE);
    }

    @Override
    public String getName()
    {
        return "fileEraseActivity";
    }
}
