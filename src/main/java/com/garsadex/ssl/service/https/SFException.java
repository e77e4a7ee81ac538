/*
 * IOException that carries a numeric error code; the message-only constructor leaves getErrorCode
 * at -1.
 */
package com.garsadex.ssl.service.https;

import java.io.IOException;

public class SFException extends IOException
{
    private int mErrorCode = -1;
    
    public SFException(int errCode, String message)
    {
        super(message);
        mErrorCode = errCode;
    }

    public SFException(String message)
    {
        super(message);
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }
}
