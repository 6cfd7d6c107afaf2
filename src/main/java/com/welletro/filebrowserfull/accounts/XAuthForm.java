/*
 * Holds an apiKey, a fulljid and a signature, each set only by the constructor; fromJSONString is
 * empty, so parsing JSON changes nothing.
 */
package com.welletro.filebrowserfull.accounts;

import com.welletro.filebrowserfull.json.JSONNode;

public class XAuthForm extends JSONNode {
    public String signature;
    public String fulljid;
    public String apiKey;

    public XAuthForm(String apiKey, String fulljid, String signature) {
        this.apiKey = apiKey;
        this.fulljid = fulljid;
        this.signature = signature;
    }

    @Override
    public void fromJSONString(String json) {
    }

}
