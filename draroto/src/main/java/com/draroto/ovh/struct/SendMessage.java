package com.draroto.ovh.struct;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

// json body format of post to send a SMS
public class SendMessage {
    
    // Usual value : "UTF-8"
    public String charset;
    
    // Usual value :  "phoneDisplay"
    @SerializedName("class")
    public String theClass;
    
    // Usual value : "7bit"
    public String        coding;
    public String        message;
    
    // Usual value : false
    public boolean       noStopClause;
    
    // Usual value : "high"
    public String        priority;
    
    public ArrayList<String> receivers;
    
    public String        sender;
    
    // Usual value : false
    public boolean       senderForResponse;
    
    // Usual value : 2880
    public int validityPeriod;
    
    /**
     * Sets only the fixed defaults. Message, receivers and sender stay null until the caller
     * assigns them.
     */
    public void init() {
        charset = "UTF-8";
        theClass = "phoneDisplay";
        coding = "7bit";
        noStopClause = false;
        priority = "high";
        senderForResponse = false;
        validityPeriod = 2880;
    }

}
