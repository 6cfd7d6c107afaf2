/*
 * Callback through which credential dialogs report, per connection type, the pressed button and
 * the entered values as JSON.
 */
package com.welletro.filebrowserfull.dialogs;

import org.json.JSONObject;

public interface DialogInputInterface 
{
    public enum ConnectionType
    {
        RDP, NLA, GATEWAY, VIEW, VNC
    }
    
    void signal(ConnectionType type, int button);
    void setUserInput(ConnectionType type, JSONObject input);
}
