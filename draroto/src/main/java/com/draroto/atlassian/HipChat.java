/*
 * Sends a direct message to a HipChat user by posting a JSON body with the message, notify flag
 * and format to the REST API. Failures are logged and come back as an "Error ..." string instead
 * of an exception.
 */
package com.draroto.atlassian;

import com.google.gson.Gson;
import com.draroto.lib.LoggerConfig;
import com.draroto.lib.MatrixLibException;
import com.draroto.lib.WebUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class HipChat {
    private final String authToken;
    /**
     * Read once when the class loads; the system property draroto.hipchat.url overrides the
     * default API base.
     */
    private static final String restUrl = System.getProperty("draroto.hipchat.url", "https://api.hipchat.com/v2");
    
    public HipChat(String authToken) {
        this.authToken = authToken;
    }
    
    /**
     * Serialized by Gson using the field names as JSON keys, so message_format must keep that
     * spelling to match the request body.
     */
    private class Message {
        private String message;
        private boolean notify;
        private String message_format;
    }
    
    
    public String sendMessageToUser(String user, boolean html,  boolean notify, String message)
    {
        try {
            WebUtil wu = new WebUtil();
            Message mess = new Message();
            mess.message = message;
            mess.notify = notify;
            mess.message_format = html ? "html" : "text";
            
            Gson gson = new Gson();
            String toPost = gson.toJson(mess);
            System.out.println(toPost);
            
            // The user goes into the path and the token into the query string; a malformed result
            // raises MalformedURLException, which is caught below.
            String url = restUrl + "/user/" + user + "/message?auth_token="+authToken;
            return wu.postTextToWeb(new URL(url), toPost, "application/json");
        }
        catch(MatrixLibException|MalformedURLException ex)
        {
            LoggerConfig.getLogger().error("Can't send HipChat message", ex);
            return "Error "+ ex.getMessage();
        }
    }
    
}
