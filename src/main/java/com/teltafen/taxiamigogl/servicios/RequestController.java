/*
 * Runs one blocking HTTP request per call with the Apache HttpClient and returns the response body
 * as a string. The URL comes from the constructor or setURL and is kept across calls. Each call
 * builds its own DefaultHttpClient and shuts its connection manager down in finally, so no
 * connection is reused between calls.
 */
package com.teltafen.taxiamigogl.servicios;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RequestController
{
    private String _URL;

    public void setURL(String p_URL)
    {
        _URL = p_URL;
    }

    public RequestController()
    {

    }

    public RequestController(String p_URL)
    {
        setURL(p_URL);
    }


    /**
     * Throws when no URL is set. Failures are rethrown as a plain Exception with only the message,
     * so the original type and cause are lost. Returns "" when execute yields null or no body.
     */
    public String getResponse() throws Exception
    {

        if (_URL == null || _URL.isEmpty())
        {
            throw new Exception("No se ha establecido la URL");
        }

        String responseCont = "";

        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(_URL);

        try
        {
            HttpResponse httpresponse = client.execute(httpGet);
            if (httpresponse != null)
            {
                HttpEntity responseEntity = httpresponse.getEntity();
                // Reads the whole body, also when its length is unknown; no body gives ""
                if (responseEntity != null)
                    responseCont = EntityUtils.toString(responseEntity, "UTF-8");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
        finally
        {
            // Runs on success and on failure, after the body has already been read into a string.
            client.getConnectionManager().shutdown();
        }

        return responseCont;
    }


    /**
     * Sends params as a UTF-8 form-encoded POST body. Unlike getResponse, it does not check the
     * URL first. The body is decoded with the charset the response declares rather than forced
     * UTF-8. Failures are rethrown the same way, as a plain Exception carrying only the message.
     */
    public String postResponse(List<NameValuePair> params) throws Exception
    {

        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(_URL);
        try
        {
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse resp = client.execute(httpPost);
            return resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
        finally
        {
            client.getConnectionManager().shutdown();
        }
    }
}
